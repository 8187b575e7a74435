package com.solsaren.dosimeter;

/**
 * One constant per value carried in MeasRes: urh, cpm and usvh.
 */
public enum Units {
	URH,
	CPM,
	USVH;
}
