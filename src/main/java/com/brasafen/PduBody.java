package com.brasafen;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Keeps parts in order, plus four lookup maps keyed by a part's Content-Id, Content-Location,
 * Content-Type and name.
 */
public class PduBody {
	
	/**
	 * part vector
	 */
	private Vector<PduPart> parts = null;

	private Map<String, PduPart> byContentId = null;
    private Map<String, PduPart> byContentLocation = null;
    private Map<String, PduPart> byContentType = null;
    private Map<String, PduPart> byContentName = null;

    /**
     * constructor
     */
    public PduBody() {
        super();
        parts = new Vector<PduPart>();
        byContentId = new HashMap<String, PduPart>();
        byContentLocation = new HashMap<String, PduPart>();
        byContentType = new HashMap<String, PduPart>();
        byContentName = new HashMap<String, PduPart>();
    }

    /**
     * "Index" key by Content-Id, Content-Location, Content-Type or Content-Name.
     */
    private void indexPart(PduPart part) {
        // Keys come from new String(bytes) in the default charset. A later part with the same key
        // replaces the earlier one in that map, and null fields are not indexed.
        byte[] contentId = part.getContentId();
        if (contentId != null) {
            byContentId.put(new String(contentId), part);
        }
        byte[] contentLocation = part.getContentLocation();
        if (contentLocation != null) {
            byContentLocation.put(new String(contentLocation), part);
        }
        byte[] contentType = part.getContentType();
        if (contentType != null) {
            byContentType.put(new String(contentType), part);
        }
        byte[] contentName = part.getName();
        if (contentName != null) {
            byContentName.put(new String(contentName), part);
        }
    }

	/**
	 * Adds the <code>part</code> to the <code>PduPart</code> list.
	 * 
	 * @param index
	 *            The index to place <code>part</code>.
	 * @param part
	 *            The part.
	 */
	public void addPart(int index, PduPart part) {
		// A null part is rejected before anything is indexed or added.
		if (part == null) {
			throw new NullPointerException();
		}
		indexPart(part);
		parts.add(index, part);
	}

	/**
	 * Appends the <code>part</code> to the end of <code>PduPart</code> list.
	 * 
	 * @param part
	 *            The <code>PduPart</code> to be appended to the list
	 * @return true (according to <code>Collection.add</code>)
	 */
	public boolean appendPart(PduPart part) {
		if (part == null) {
			throw new NullPointerException();
		}
		indexPart(part);
		return parts.add(part);
	}

	
	/**
	 * Gets the part in the specified position.
	 * 
	 * @param index
	 * @return the part in the specified position in the list.
	 */
	public PduPart getPart(int index) {
		// Vector.get throws ArrayIndexOutOfBoundsException for an index outside 0 to count-1.
		return parts.get(index);
	}

	
	/**
	 * Get the number of parts.
	 * 
	 * @return The number of parts.
	 */
	public int getPartCount() {
		return parts.size();
	}


	/**
	 * Remove all of the parts from <code>PduPart</code> list.
	 */
	public void clearParts() {
		parts.clear();
	}
}
