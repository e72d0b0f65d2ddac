package com.norbevia.mobile.c8;

import java.util.List;
import java.util.Map;

/**
 * Gateway to extra data needed to access multi part in the IRunOutput infrastructure
 */
public class MemoPartManager {
	/**
	 * Holds the provider, the part list and the context map as given, without copying them.
	 */
	private IMultiPartStreamProvider m_multiPartStream = null;
	private List<MemoPartComposite> m_memoParts;
	/**
	 * The key is a memo part and the value is its context part. Lookups use MemoPartComposite
	 * equality, which here is object identity.
	 */
	private Map<MemoPartComposite,MemoPartComposite> m_context;
	
	//Constructor
	public MemoPartManager(IMultiPartStreamProvider multipartStream, List<MemoPartComposite> memoParts, Map<MemoPartComposite, MemoPartComposite> context){
		this.m_multiPartStream = multipartStream;
		this.m_memoParts = memoParts;
		this.m_context = context;
	}

	public IMultiPartStreamProvider getMultiPartStreamProvider(){
		return this.m_multiPartStream;
	}
	
	public List<MemoPartComposite> getDocumentMemoParts() {
		return m_memoParts;
	}
	/**
	 * Convenience method to get the context associated to a memo part
	 * @param mp
	 * @return MemoPartComposite context instance or null if not found
	 */
	public MemoPartComposite getContext(MemoPartComposite mp) {
		// The context map must not be null when this is called, or the lookup throws.
		return this.m_context.get(mp);
	}
	
}
