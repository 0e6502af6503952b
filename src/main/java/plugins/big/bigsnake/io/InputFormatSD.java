/*
 * Two constants that choose between an array of ROIs and a workbook of ROI parameters.
 */
package plugins.big.bigsnake.io;

public enum InputFormatSD {
	ROI_Array,
	Workbook_of_ROI_parameters;
}
