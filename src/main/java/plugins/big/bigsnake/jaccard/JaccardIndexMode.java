/*
 * Three modes that JaccardSubsnakeStatistics.run switches on to decide how each Subsnake's mask is
 * found.
 */
package plugins.big.bigsnake.jaccard;

public enum JaccardIndexMode {
	MANUAL,
	SEMI_AUTOMATIC,
	AUTOMATIC
}
