/*
 * Wraps the list of DocumentInfo entries, which stays null until it is assigned.
 */
package hu.evdalin.adelehu.service;

import java.util.List;

public class DocumentListResponse {
	public List<DocumentInfo> list;	
}
