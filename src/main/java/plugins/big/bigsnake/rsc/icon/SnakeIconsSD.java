package plugins.big.bigsnake.rsc.icon;

/**
 * Icons Available for the snake plugin (also defined in the class
 * {@link plugins.big.bigsnake.rsc.ResourceUtilSD}):
 * - OUROBOROS16: 16x16
 * - OUROBOROS24: 24x24
 * - OUROBOROS32: 32x32
 * - OUROBOROS48: 48x48
 * - OUROBOROS64: 64x64
 * - OUROBOROS128: 128x128
 * - OUROBOROS256: 256x256
 */
public enum SnakeIconsSD 
{
	/**
	 * Each constant needs a matching case in ResourceUtilSD.getIcon; a constant without one gets
	 * null there.
	 */
	OUROBOROS16, OUROBOROS24, OUROBOROS32, OUROBOROS48, OUROBOROS64, OUROBOROS128, OUROBOROS256
}
