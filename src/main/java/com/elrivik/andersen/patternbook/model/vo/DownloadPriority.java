/*
 * Three download priorities, each mapped to a lowercase name that is used both for printing and
 * for parsing.
 */
package com.elrivik.andersen.patternbook.model.vo;

public enum DownloadPriority
{
	LOW("low"), MEDIUM("medium"), HIGH("high");

	private final String _priority;

	private DownloadPriority(String priority)
	{
		_priority = priority;
	}

	/**
	 * Matches while ignoring case, so "High" gives HIGH; null or unknown text gives null.
	 */
	public static DownloadPriority fromString(String priority)
	{
		if (priority != null)
		{
			for (DownloadPriority elem : DownloadPriority.values())
			{
				if (priority.equalsIgnoreCase(elem.toString()))
				{
					return elem;
				}
			}
		}
		return null;
	}

	@Override
	public String toString()
	{
		return _priority;
	}
}
