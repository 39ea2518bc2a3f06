package org.vaadin.lucenecontainer.facade;

import javax.persistence.Entity;

import org.vaadin.appfoundation.persistence.data.AbstractPojo;

/**
 * One UPC row of the demo data, stored through the facade and indexed by LuceneFacade.
 */
@Entity
public class UPCPojo extends AbstractPojo {

	private static final long serialVersionUID = 5150813482373232407L;

	private String title;
	private String code;
	private String size;

	/**
	 * JPA needs this no-argument constructor to create instances of loaded rows.
	 */
	public UPCPojo() {
	}

	/**
	 * Takes the CSV columns in file order: code, title, size.
	 */
	public UPCPojo(String code, String title, String size) {
		this.code = code;
		this.title = title;
		this.size = size;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}
}
