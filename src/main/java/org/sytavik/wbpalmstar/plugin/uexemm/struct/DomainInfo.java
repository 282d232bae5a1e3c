/*
 * Immutable pair of a domain id and a name, both fixed by the constructor and returned exactly as
 * passed, null included.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.struct;

public class DomainInfo {
	private final String domainId;
	private final String domainName;

	public DomainInfo(String domainId, String domainName) {
		this.domainId = domainId;
		this.domainName = domainName;
	}

	public String getDomainId() {
		return domainId;
	}

	public String getDomainName() {
		return domainName;
	}
}
