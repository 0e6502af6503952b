/*
 * Holds one fixed set of parameters as package-private final fields: detector settings, image
 * smoothing and channel, global snake initialization, sorting, dilation and subdivision, subsnake
 * settings at three levels, basis function, energies and Jaccard mode. It has no methods, so every
 * instance carries the same values.
 */
package plugins.big.bigsnake.tests;

import plugins.big.bigsnake.jaccard.JaccardIndexMode;
import plugins.big.bigsnake.snake.Enums.ESnakeEnergyTypeSD;
import plugins.big.bigsnake.snake.Enums.ESnakeTargetTypeSD;
import plugins.big.bigsnake.snake.Enums.GlobalSnakeEnergyTypeSD;
import plugins.big.bigsnake.snake.Enums.GlobalSnakeInitialization;
import plugins.big.bigsnake.snake.Enums.GlobalSnakeSortingType;
import plugins.big.bigsnakeutils.process.process1D.BSplineBasis;

public class TestParameters {
	
	// Detector parameters :
	final double detectorSigma = 10d;
	final double detectorThreshold = 120d;
	
	final double imageSigma = 5d;
	final int imageChannel = 0;
	
	
	final GlobalSnakeInitialization initType = GlobalSnakeInitialization.BOUNDED_VORONOI;
	final GlobalSnakeSortingType sortingType = GlobalSnakeSortingType.SUBSNAKE_AREA_INC;
	
	// Global snake parameters :
	final double dilationCoef = 1.75d;
	final int subdivLevel = 5;
	
	// Subsnake parameters :
	final int intermedSubdiv = 0;
	final int maxLife = 10000;
	final boolean immortal = false;
	final ESnakeTargetTypeSD targetBrightness = ESnakeTargetTypeSD.BRIGHT;
	
	// Common parameters :
	final BSplineBasis.BSplineBasisType basisFunction = BSplineBasis.BSplineBasisType.DESLAURIERSDUBUC;
	
	// Energy parameters :
	final ESnakeEnergyTypeSD energy = ESnakeEnergyTypeSD.RIDGE;
	final GlobalSnakeEnergyTypeSD globalEnergy = GlobalSnakeEnergyTypeSD.REAL;
	final boolean commonEdges = false;
	
	final JaccardIndexMode jaccardMode = JaccardIndexMode.AUTOMATIC;
	
	// Subsnake parameters (sub-level) :
	final double imageSigmaSub = 3d;
	final int intermedSubdivSub = 1;
	final int maxLifeSub = 10000;
	final boolean immortalSub = true;
	
	// Subsnake parameters (sub-sub-level) :
	final double imageSigmaSubSub = 4d;
	final int intermedSubdivSubSub = 2;
	final int maxLifeSubSub = 3000;
	final boolean immortalSubSub = false;

	

}
