/*
 * Bounded stack of ints. add pushes to index 0 and drops the oldest entry from the tail once more
 * than size are held, so get(0) is always the newest. setSize can lower the bound, trimming the
 * oldest entries.
 */
package com.solsaren.dosimeter;

import java.util.LinkedList;

public class LimitedLIFO {
	private int size;
	private LinkedList<Integer> q;
	private int count = 0;
	public LimitedLIFO(int sz) 
	{
		size = sz;
		q = new LinkedList<Integer>();
	}
	
	public void add(int n)
	{
		q.push(n);
		count++;
		if(q.size() > size) 
		{
			q.removeLast();
			count = size;
		}
	}
	
	public int get(int i) 
	{
		return q.get(i);
	}
	
	public int poll()
	{
		int n = q.poll();
		count--;
		return n;
	}
	
	public void clear()
	{
		q.clear();
		count = 0;	
	}
	
	public void setSize(int s)
	{
		int d = size - s;  
		size = s;
		if(d > 0) {
			if(count > s) count = s;
			while(q.size() > s) q.removeLast();
		}
	}
	
	public int size() 
	{
		return size;
	}
	
	public int count() 
	{
		return count;
	}
	
	/**
	 * Adds the count newest values; count falls by one on each poll.
	 */
	public int sum()
	{
		int sum = 0;
		for(int i = 0; i != count; i++) 
			sum+=q.get(i);
		return sum;
	}
	
}
