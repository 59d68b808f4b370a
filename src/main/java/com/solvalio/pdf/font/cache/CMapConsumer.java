package com.solvalio.pdf.font.cache;

import com.solvalio.font.CMapParser;

/**
 * <p>
 * Interface to process a CMap.
 */
public interface CMapConsumer {

	/**
	 * Use the CMap.
	 * 
	 * @param cmap
	 */
	void accept(CMapParser cmap);
}
