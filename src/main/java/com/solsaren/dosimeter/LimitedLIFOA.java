/*
 * Keeps a bounded window of the latest integers: add appends at the end, first dropping the oldest
 * at index 0 when maxSize values are held.
 */
package com.solsaren.dosimeter;

import java.util.ArrayList;

public class LimitedLIFOA<T>
{
	private ArrayList<Integer> list;
	private int maxSize;

	public LimitedLIFOA(int size)
	{
		maxSize = size;
		list = new ArrayList<Integer>(maxSize);
	}
	
	public int get(int index)
	{
		return list.get(index);
	}
	
	public void setSize(int size, boolean reset)
	{
		// Only a changed size with reset empties the list; otherwise the newest survive, e.g. five
		// values cut to size 3 keep the last three.
		if(size != maxSize && reset)
		{
			list.clear();
			maxSize = size;
		}
		else
		{
			//Drop the oldest entries to fit the new size
			if(size < maxSize)
			{
				while(list.size() > size)
					list.remove(0);
			}
			maxSize = size;
		}
	}
	
	public int size()
	{
		return list.size();
	}
	
	public void add(int a)
	{
		if(list.size() >= maxSize)
		{
			list.remove(0);
		}
		list.add(a);
	}
	
	public void clear()
	{
		list.clear();
	}
	
	public int sum()
	{
		int sum = 0;
		int size = list.size();
		for(int i = 0; i != size; i++)
		{
			sum += list.get(i);
		}
		return sum;
	}
}
