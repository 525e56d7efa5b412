package com.solmero.consia.client.utils;

import java.util.LinkedList;

/**
 * A queue that drops its oldest element when offered a new one while over its size limit.
 */
public class LimitedSizeQueue<E> extends LinkedList<E> {

	private static final long serialVersionUID = 1L;
	private int sizeLimit;

	/**
	 * Constructor of LimitedSizeQueue
	 * 
	 * @param limit
	 */
	public LimitedSizeQueue(int limit) {
		this.sizeLimit = limit;
	}

	@Override
	public boolean offer(E e) {
		if (size() > sizeLimit)
			poll();
		super.offer(e);
		return true;
	}
	
	public E peek2ndLast(){
		if(size() >= 2){
			return super.get(size() - 2);
		}else{
			return null;
		}
	}
	

}
