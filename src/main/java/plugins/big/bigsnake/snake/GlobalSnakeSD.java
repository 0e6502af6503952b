/*
 * Builds one closed contour out of several subsnakes, each made from its own initial shape and
 * parameters, and keeps flat global arrays of control nodes (coef_) and subdivision points
 * (subdivCoef_) gathered from them. Index maps link every subsnake node, in subsnake order, to its
 * global position, and flag arrays record which entries are kept, hidden or frozen, so a node
 * shared between subsnakes is stored once. initialize() creates the subsnakes, gathers control
 * nodes, builds a GlobalSnakeGraph, may redo both after an intermediate subdivision, then gathers
 * subdivision points and the graph's subdivision mapping. setNodes() runs the other way, pushing
 * global nodes into the subsnakes before regathering. Up-to-date flags make every gather return
 * early, so they must be cleared whenever the subsnakes change.
 */
package plugins.big.bigsnake.snake;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import plugins.big.bigsnake.core.ImageLUTContainerSD;
import plugins.big.bigsnake.graph.GlobalSnakeGraph;
import plugins.big.bigsnake.snake.Enums.ESnakeEnergyTypeSD;
import plugins.big.bigsnake.snake.Enums.ESnakeTargetTypeSD;
import plugins.big.bigsnake.snake.Enums.GlobalSnakeEdgeHandlingType;
import plugins.big.bigsnake.snake.Enums.GlobalSnakeEnergyTypeSD;
import plugins.big.bigsnakeutils.icy.snake2D.Snake2DNode;
import plugins.big.bigsnakeutils.icy.snake2D.Snake2DScale;
import plugins.big.bigsnakeutils.process.process1D.BSplineBasis;

public class GlobalSnakeSD extends ESnakeSD 
{
    /**
     * Overwritten by the constructor; the order of subsnakes fixes the order of every flat
     * per-node array below.
     */
    private int nSubsnakes_ = 1;
    /**
     * Sum of all subsnake control node counts, counting shared nodes once per subsnake, so it
     * sizes the per-entry map and flag arrays rather than coef_.
     */
    private int totalM_ = 0;
    /**
     * Same sum for subdivision points; sizes subsnakesToSnakeSubdivCoefMap_ and
     * subdivCoefToTrack_.
     */
    private int totalMSub_ = 0;
    private int[] allM_ = null;
    private int[] allMSub_ = null;
    /**
     * Kept apart from Level_, because intermediate subdivision lowers Level_ while this value
     * stays at the requested level.
     */
    private int globalLevel_ = 1;
    /**
     * One initial shape per subsnake; refreshInitCoefs replaces each entry with the current node
     * positions before parameters are read or replaced.
     */
    private List< SubsnakeInitialShape > allSubsnakeCoefs_ = null;
    private SubsnakeSD[] subsnakes_ = null;
    private ESnakeParametersSD[] allSubsnakeParameters_ = null;
    /**
     * For flat entry (subsnake i, node j) gives the index in coef_ that setNodes reads for that
     * node; several entries can point at the same index when a node is shared.
     */
    private int[] subsnakesToSnakeCoefMap_ = null;
    private int[] subsnakesToSnakeSubdivCoefMap_ = null;
    /**
     * True where the entry added its node to coef_; a non-initial gather appends only these
     * entries, so their count must equal M_.
     */
    private boolean[] coefToTrack_ = null;
    private boolean[] subdivCoefToTrack_ = null;
    /**
     * When true, buildControlNodesMain returns at once; code that changes subsnake nodes must set
     * it false first.
     */
    private boolean coefUpToDate_ = false;
    private boolean subdivCoefUpToDate_ = false;
    private boolean[] coefToHide_ = null;
    private boolean[] coefToFreeze_ = null;
    /**
     * Per subsnake, maps the index of each initial-shape node to its index in the subsnake's
     * current node array, which differs after intermediate subdivision.
     */
    private List<int[]> oldToNewCoefsMap_ = null;
    private GlobalSnakeEnergyTypeSD globalEnergyType_ = null;
    private boolean showCommonEdges_ = false;
    private GlobalSnakeGraph graph_ = null;
    private int intermediateSubdiv_ = 0;
    /**
     * Fixed policy for control nodes found on a common edge; being final, the initial gather
     * always takes its hide-and-freeze case.
     */
    private final GlobalSnakeEdgeHandlingType controlNodeHandling_ = GlobalSnakeEdgeHandlingType.HIDE_AND_FREEZE;
    private boolean updated_ = false;
    
    public GlobalSnakeSD(ImageLUTContainerSD imageLUTs, GlobalSnakeParametersSD parameters)
    {
        super(imageLUTs, parameters, null, null);
        // The control polygon colour has alpha 0, so it is fully transparent while the contour is
        // opaque red.
        SNAKE_CONTOUR_COLOR = new Color(255, 0, 0, 255);
        CONTROL_POLYGON_COLOR = new Color(255, 255, 0, 0);
        nSubsnakes_ = parameters.getNSubsnakes();
        allSubsnakeCoefs_ = parameters.getAllSubsnakeCoefs();
        allSubsnakeParameters_ = parameters.getAllSubsnakeParameters();
        globalLevel_ = parameters.getGlobalLevel();
        intermediateSubdiv_ = parameters.getIntermediateSubdiv();
		showCommonEdges_ = parameters.showCommonEdges();
        energyType_ = parameters.getEnergyType();
        globalEnergyType_ = parameters.getGlobalEnergyType();
        coefUpToDate_ = false;
        subdivCoefUpToDate_ = false;
        updated_ = false;
        // Must run after every field above is copied, since initialize reads the subsnake count,
        // shapes, parameters, intermediate level and edge setting.
        initialize();
    }
    
    /**
     * toString -- Overrides default toString method and gives user-friendly information on global snake
     * @return a description of the structure, subdivision levels and life of the global snake
     */
    @Override
    public String toString()
    {
        // Platform line separator splits the description into a structure line and a level/life
        // line.
        String eol = System.getProperty("line.separator");
        // line 1
        String title = "GlobalSnake : ";
        String lineStruct = "nSubsnakes_ = " + nSubsnakes_ + ", M_ = " + M_ + ", MSub_ = " + MSub_ + ", ";
        // line 2
        String lineLevels = "global subdiv level = " + globalLevel_ + ", effective subdiv level = " + Level_ + ", ";
        // line 3
        String lineLife;
        if (immortal_)
        {
            lineLife = "immortal";
        }
        else
        {
            lineLife = "life = " + life_;
        }
        return title + lineStruct + eol + lineLevels + lineLife;
    }
    
    /**
     * No bounds check; the id must lie in 0..getNumSubsnakes()-1.
     */
    public SubsnakeSD getSubsnake(int subsnakeId) { 
        
        return subsnakes_[subsnakeId];
    }
    
    public int getNumSubsnakes() { return nSubsnakes_; }
    
    public int getGlobalLevel() { return globalLevel_; }
    
    @Override
    public Snake2DNode[] getNodes()
    {
        // Returns the cached array unchanged when coefUpToDate_ is set; otherwise regathers
        // tracked nodes using the existing maps.
        buildControlNodes(false);
        return coef_;
    }
    
    @Override
    public Snake2DNode[] getSubdivisionPoints()
    {
        // Same caching as getNodes, applied to the subdivision points.
        buildSubdivisionNodes(false);
        return subdivCoef_;
    }

    @Override
    public void setNodes(Snake2DNode[] nodes)
    {
        // Cleared first so the gathers at the end of this method really rebuild from the updated
        // subsnakes.
        coefUpToDate_ = false;
        subdivCoefUpToDate_ = false;
        // mapIdx walks control entries and mapIdxS subdivision entries in the same subsnake order
        // used when the maps were built.
        int mapIdx = 0, mapIdxS = 0;
        for(int i = 0; i < nSubsnakes_; i++)
        {
            int targetNumNodes = allM_[i];
            Snake2DNode[] newSubsnakeControlNodes = new Snake2DNode[targetNumNodes];
            for(int j = 0; j < targetNumNodes; j++)
            {
                // Shared nodes resolve to one global index, so two subsnakes sharing a node both
                // get nodes[k] for the same k, which keeps common edges together.
                newSubsnakeControlNodes[j] = nodes[subsnakesToSnakeCoefMap_[mapIdx]];
                mapIdx++;
            }
            subsnakes_[i].setNodes(newSubsnakeControlNodes);
            Snake2DNode[] newSubdivNodes = subsnakes_[i].getSubdivisionPoints();
            for(int j = 0; j < allMSub_[i]; j++)
            {
                // Compares against the previous coef_ (not yet rebuilt) with equals; a subdivision
                // point that is also a control node is never hidden here.
                boolean isNotAlsoControlNode = !Arrays.asList(coef_).contains(newSubdivNodes[j]);
                boolean isNotToTrack = !subdivCoefToTrack_[mapIdxS];
                if(isNotToTrack && isNotAlsoControlNode)
                    newSubdivNodes[j].hide();
                mapIdxS++;
            }
            // Runs after the hide loop, so the states saved include the hides just applied.
            subsnakes_[i].saveHiddenStates();
        }
        // Global arrays are regathered before the skin is updated because updateSnakeSkin and the
        // area update work from the new positions.
        buildControlNodes(false);
        buildSubdivisionNodes(false);
        updateSnakeSkin();
        updateAreaSubdivision();
        validateSnake();
    }
    
    /**
     * Only stores the value; Level_ and the subsnake parameters are untouched, unlike
     * setLevelSubdivision.
     */
    public void setGlobalLevelSubdivision(int level)
    {
        globalLevel_ = level;
    }
    
    @Override
    public void setLevelSubdivision(int level)
    {
        // Also updates the stored per-subsnake parameters, which take effect when initialize
        // recreates the subsnakes, not on the live subsnakes.
        super.setLevelSubdivision(level);
        for(int i = 0; i < nSubsnakes_; i++)
            allSubsnakeParameters_[i].setLevel(level);
    }
    
    /**
     * Sets both the effective level and the global level to the same value.
     */
    public void equalizeLevelSubdivision(int level)
    {
        setLevelSubdivision(level);
        setGlobalLevelSubdivision(level);
    }
    
    public void setEnergyType(ESnakeEnergyTypeSD energyType)
    {
        energyType_ = energyType;
        for(int i = 0; i < nSubsnakes_; i++)
            subsnakes_[i].setEnergyType(energyType);
    }
    
    public void setMaxLife(int maxLife)
    {
        maxLife_ = maxLife;
        for(int i = 0; i < nSubsnakes_; i++)
            subsnakes_[i].setMaxLife(maxLife);
    }
    
    public void setImmortal(boolean immortal)
    {
        immortal_ = immortal;
        for(int i = 0; i < nSubsnakes_; i++)
            subsnakes_[i].setImmortal(immortal);
    }
    
    public void setDetectType(ESnakeTargetTypeSD detectType)
    {
        detectType_ = detectType;
        for(int i = 0; i < nSubsnakes_; i++)
            subsnakes_[i].setDetectType(detectType);
    }
    
    public void setBasisFunctionType(BSplineBasis.BSplineBasisType basisFunctionType)
    {
        // BASIS_FUNCTION is what initialize switches on; only DESLAURIERSDUBUC gets its contour
        // arrays allocated there.
        basisFunctionType_ = basisFunctionType;
        BASIS_FUNCTION = basisFunctionType;
        for(int i = 0; i < nSubsnakes_; i++)
            subsnakes_[i].setBasisFunctionType(basisFunctionType);
    }
    
    
    @Override
    public double energy()
    {
        double energy;
        // SUM adds subsnake energies and decrements this snake's life; REAL uses the parent energy
        // on the global contour and instead decrements every subsnake's life_ by one.
        switch(globalEnergyType_)
        {
            case SUM :
                energy = sumEnergy();
            break;
            case REAL :
                energy = super.energy();
                // update life of each subsnake
                for(SubsnakeSD ss : subsnakes_)
                    ss.life_ = ss.life_ - 1;
            break;
            default :
                // Any other global energy type falls back to the summed energy.
                energy = sumEnergy();
        }
        return energy;
    }
    
    @Override
    public void subdivision()
    {
        // Only prints a message; no subdivision points are produced for this basis.
        System.err.println("Basis function type not supported yet in GlobalSnake.");
    }
    
    @Override
    public void subdivisionDeslaurierDubuc()
    {
        // Subdivision points are gathered from the subsnakes rather than computed globally, then
        // derivatives are computed on the gathered points.
        buildSubdivisionNodes(false);
        computeDerivativeSubdivPointsDeslaurierDubuc();
    }
    
    @Override
    public void subdivisionNSDeslaurierDubuc()
    {
        System.err.println("Basis function type not supported yet in GlobalSnake.");
    }
    
    @Override
    public void subdivisionNSDeslaurierDubuc2()
    {
        System.err.println("Basis function type not supported yet in GlobalSnake.");
    }
    
    @Override
    public void nonStationnarySubdivision()
    {
        System.err.println("Basis function type not supported yet in GlobalSnake.");
    }
    
    @Override
    public Snake2DScale[] getScales()
    {
        int numScales = getNumScales();
        Snake2DScale[] skin = new Snake2DScale[numScales];
        // Entries for hidden control nodes are skipped, so they stay at 0 in both arrays while the
        // polygon still counts all M_ points.
        double[] xpoints = new double[M_];
        double[] ypoints = new double[M_];
        for(int k = 0; k < M_; k++)
        {
            if (!coef_[k].isHidden())
            {
                xpoints[k] = coef_[k].x;
                ypoints[k] = coef_[k].y;
            }
        }
        // Only the first two scales are filled, the contour from the subdivided coordinates and
        // the control polygon.
        skin[0] = new Snake2DScale(xSnakeContourSubdivision_, ySnakeContourSubdivision_, xSnakeContourSubdivision_.length, SNAKE_CONTOUR_COLOR, false);
        skin[1] = new Snake2DScale(xpoints, ypoints, M_, CONTROL_POLYGON_COLOR, false);
        return skin;
    }
    
    public ImageLUTContainerSD getImageLUTs() { return imageLUTs_; }
    
    @Override
    public ESnakeParametersSD getSnakeParameters()
    {
        // Writes current subsnake positions back into the initial shapes first, so the returned
        // parameters carry the present contour.
        refreshInitCoefs();
        return new GlobalSnakeParametersSD(allSubsnakeCoefs_, globalLevel_, detectType_, basisFunctionType_, energyType_, globalEnergyType_, maxLife_, immortal_, showCommonEdges_, intermediateSubdiv_);
    }
    
    @Override
    public void setSnakeParameters(ESnakeParametersSD parameters)
    {
        // Saved before comparing so that a later initialize rebuilds from the current shape, not
        // from the shape first given.
        refreshInitCoefs();
        int maxLife = parameters.getMaxLife();
        boolean immortal = parameters.isImmortal();
        ESnakeTargetTypeSD detectType = parameters.getDetectType();
        ESnakeEnergyTypeSD energyType = parameters.getEnergyType();
        // The casts require a GlobalSnakeParametersSD; any other parameter type throws
        // ClassCastException.
        GlobalSnakeEnergyTypeSD globalEnergyType = ((GlobalSnakeParametersSD)parameters).getGlobalEnergyType();
        BSplineBasis.BSplineBasisType basisFunctionType = parameters.getBasisFunctionType();
        int level = parameters.getSubdivisionLevel();
        List< SubsnakeInitialShape > allSubsnakeCoefs = ((GlobalSnakeParametersSD)parameters).getAllSubsnakeCoefs();
        ESnakeParametersSD[] allSubsnakeParameters = ((GlobalSnakeParametersSD)parameters).getAllSubsnakeParameters();
        boolean showCommonEdges = ((GlobalSnakeParametersSD)parameters).showCommonEdges();
        int intermediateSubdiv = ((GlobalSnakeParametersSD)parameters).getIntermediateSubdiv();
        boolean reinitialize;
        // Only the first field found different, in this order, is applied per call; e.g. if both
        // maxLife and level changed, only maxLife is set and no rebuild happens.
        if(maxLife != maxLife_)
        {
            setMaxLife(maxLife);
            reinitialize = false;
        }
        else if(immortal != immortal_)
        {
            setImmortal(immortal);
            reinitialize = false;
        }
        else if(detectType != detectType_)
        {
            setDetectType(detectType);
            reinitialize = false;
        }
        else if(energyType != energyType_)
        {
            setEnergyType(energyType);
            reinitialize = false;
        }
        else if(globalEnergyType != globalEnergyType_)
        {
            globalEnergyType_ = globalEnergyType;
            reinitialize = false;
        }
        else if(allSubsnakeCoefs.size() != nSubsnakes_)
        {
            nSubsnakes_ = allSubsnakeCoefs.size();
            allSubsnakeCoefs_ = allSubsnakeCoefs;
            allSubsnakeParameters_ = allSubsnakeParameters;
            setLevelSubdivision(level);
            reinitialize = true;
        }
        else if(basisFunctionType != basisFunctionType_)
        {
            setBasisFunctionType(basisFunctionType);
            setLevelSubdivision(level);
            reinitialize = true;
        }
        else if(showCommonEdges != showCommonEdges_)
        {
            showCommonEdges_ = showCommonEdges;
            setLevelSubdivision(level);
            reinitialize = true;
        }
        else if(intermediateSubdiv != intermediateSubdiv_)
        {
            intermediateSubdiv_ = intermediateSubdiv;
            setLevelSubdivision(level);
            reinitialize = true;
        }
        else if(level != globalLevel_)
        {
            equalizeLevelSubdivision(level);
            reinitialize = true;
        }
        else 
        {
            nSubsnakes_ = allSubsnakeCoefs.size();
            allSubsnakeCoefs_ = allSubsnakeCoefs;
            allSubsnakeParameters_ = allSubsnakeParameters;
            setLevelSubdivision(level);
            reinitialize = true;
        }
        if (reinitialize)
        {
            // Both flags must be cleared or the gathers inside initialize would return early and
            // keep the old arrays.
            coefUpToDate_ = false;
            subdivCoefUpToDate_ = false;
            initialize(); 
        }
        updated_ = true;
        // Called on every path, including ones that only changed life or energy settings.
        reviveSnake();
    }
    
    @Override
    public void initialize(boolean initShape){ /* Do nothing */ }
    
    /**
     * Seek for the correct subdivision node belonging to a specific subsnake.
     * 
     * If the given subdivision node is mapped to a node of another subsnake (or another index),
     * then this method will return that node. If the subdivision node is not shared, simply
     * returns null.
     * 
     * @param subsnakeId index of the subsnake
     * @param subdivisionNodeIndex index of the subdivision node in that subsnake
     * @return the mapped subdivision node, or null if it maps to itself
     */
    public Snake2DNode getCorrectSubdivisionNode(int subsnakeId, int subdivisionNodeIndex)
    {
        // Get the correct subsnake and node indexes
        int[][] map = graph_.getSubdivisionMappingForSubsnake(subsnakeId);
        // Each row of the graph map holds the owning subsnake id in column 0 and the node index
        // within it in column 1.
        int correctSubsnakeId = map[subdivisionNodeIndex][0];
        int correctSubdivisionNodeIndex = map[subdivisionNodeIndex][1];
        // Test if they are the same as the ones provided
        boolean isSameNode = (correctSubsnakeId == subsnakeId) && (correctSubdivisionNodeIndex == subdivisionNodeIndex);
        if (isSameNode)
        {
            return null;
        }
        else
        {
            return subsnakes_[correctSubsnakeId].getSubdivisionPoints()[correctSubdivisionNodeIndex];
        }
    }
    
    /**
     * Calls the area computing methods of subsnakes, then adds the areas
     */
    @Override
    protected void updateAreaSubdivision() 
    {
        double area = 0;
        for (int i = 0; i < nSubsnakes_; i++)
        {
            // Each subsnake recomputes its own area before it is read, so the total reflects the
            // current nodes.
            subsnakes_[i].updateAreaSubdivision();
            area += subsnakes_[i].getArea();
        }
        area_ = area;
    }
    
    /**
     * buildSubdivisionNodes -- creates subdiv coefs for the global snake, storing nodes from subsnakes to the global array.
     */
    private void buildSubdivisionNodes(boolean initNodes)
    {
        // Skips all work while the cached subdivision array is valid.
        if(subdivCoefUpToDate_)
            return;
        
        // initialize members
        if(initNodes)
        {
            // Sized by the total with duplicates, since there is one map entry per subsnake
            // subdivision point.
            subsnakesToSnakeSubdivCoefMap_ = new int[totalMSub_];
            subdivCoefToTrack_ = new boolean[totalMSub_];
        }
        int backupMSub = MSub_;
        ArrayList<Snake2DNode> tempSubdivCoef = new ArrayList<>();
        int mapIdx = 0;
        
        // Browse stored subsnakes
        for(int i = 0; i < nSubsnakes_; i++)
        {
            // copy subdivision coordinates from subsnakes
            Snake2DNode[] currentSubsnakeNodes = subsnakes_[i].getSubdivisionPoints();
            for(int j = 0; j < allMSub_[i]; j++)
            {
                Snake2DNode currentNode = currentSubsnakeNodes[j];
                if (initNodes)
                {
                    // indexOf uses equals, so a point already added by an earlier subsnake is
                    // found and not added again.
                    int currentNodePosition =  tempSubdivCoef.indexOf(currentNode);
                    boolean isNewNode = currentNodePosition == -1;
                    boolean notInCommonEdge = true;
                    // When common edges are hidden the graph decides; points not on a clean edge
                    // are left out of subdivCoef_.
                    if(!showCommonEdges_)
                        notInCommonEdge = belongToCleanEdge(currentNode);
                    if(isNewNode && notInCommonEdge)
                    {
                        // this node doesn't belong to a common edge
                        tempSubdivCoef.add(currentNode);
                        int newNodePosition = tempSubdivCoef.size()-1;
                        subsnakesToSnakeSubdivCoefMap_[mapIdx] = newNodePosition;
                        subdivCoefToTrack_[mapIdx] = true;
                    }
                    else
                    {
                        // this node is something else
                        subsnakesToSnakeSubdivCoefMap_[mapIdx] = currentNodePosition;
                        subdivCoefToTrack_[mapIdx] = false;
                    }
                }
                else  // !initNodes
                {
                    // only add tracked nodes
                    // (those chosen to be kept in initNodes step)
                    if (subdivCoefToTrack_[mapIdx])
                        tempSubdivCoef.add(currentNode);
                }
                mapIdx++;
            }
        }
        MSub_ = tempSubdivCoef.size();
        
        // Check that snake size didn't change
        if(!initNodes && MSub_ != backupMSub)
            System.err.println("Warning : GlobalSnake.MSub_ has changed.");
        
        // Convert it to array
        subdivCoef_ = new Snake2DNode[MSub_];
        tempSubdivCoef.toArray(subdivCoef_);
        
        subdivCoefUpToDate_ = true;
    }
    
    /**
     * Builds the global control nodes from the control nodes of the subsnakes.
     * 
     * @param initNodes  -- true:  (re)build the mapping and tracking arrays
     * @param withIntermedSubdiv  -- true:  detect common edges through the mirror nodes given by the graph
     */
    private void buildControlNodesMain(boolean initNodes, boolean withIntermedSubdiv)
    {
        // The early return also covers initial builds, so callers clear coefUpToDate_ before
        // passing initNodes true.
        if(coefUpToDate_)
            return;   // return immediately if already up to date
        
        // init global snake structures
        if (initNodes)
        {
            subsnakesToSnakeCoefMap_ = new int[totalM_];
            coefToTrack_ = new boolean[totalM_];
            coefToHide_ = new boolean[totalM_];
            coefToFreeze_ = new boolean[totalM_];
        }
        ArrayList<Snake2DNode> tempCoef = new ArrayList<>();
        Snake2DNode[] currentSubsnakeNodes;
        // The mirror stays null unless withIntermedSubdiv is true; only then is it looked up.
        Snake2DNode currentNode, mirrorNodeOfCurrentNode = null;
        int backupM = M_;
        int mapIdx = 0;
        
        // Browse stored subsnakes
        for(int i = 0; i < nSubsnakes_; i++)
        {
            // copy coordinates from subsnakes
            currentSubsnakeNodes = subsnakes_[i].getNodes();
            for(int j = 0; j < allM_[i]; j++)
            {
                currentNode = currentSubsnakeNodes[j];
                // Needs graph_, so this path is used only by rebuildControlNodes, after initialize
                // has created the graph.
                if(withIntermedSubdiv)  mirrorNodeOfCurrentNode = getInitialMirrorNode(currentSubsnakeNodes[j], i);
                // tests assume subsnakes are in the same order
                if (initNodes)
                {
                    int positionOfCurrentNode = tempCoef.indexOf(currentNode);
                    boolean isNewNode = positionOfCurrentNode == -1;
                    boolean isInCommonEdge;
                    int positionOfMirrorNode;
                    if(withIntermedSubdiv && !showCommonEdges_)
                    {
                        // A node counts as on a common edge when its mirror from another subsnake
                        // was already gathered.
                        positionOfMirrorNode = tempCoef.indexOf(mirrorNodeOfCurrentNode);
                        isInCommonEdge = positionOfMirrorNode > -1;
                    }
                    else    
                    {
                        isInCommonEdge = false; // by default, no edge is considered common
                        positionOfMirrorNode = -1;
                    }
                    if(isNewNode && !isInCommonEdge) 
                    {
                        // this node doesn't belong to a common edge
                        int positionOfNewNode = tempCoef.size();
                        subsnakesToSnakeCoefMap_[mapIdx] = positionOfNewNode;
                        coefToTrack_[mapIdx] = true;
                        coefToHide_[mapIdx] = false;
                        coefToFreeze_[mapIdx] = false;
                        tempCoef.add(currentNode);
                    }
                    else if(isNewNode && isInCommonEdge)
                    {
                        // this node is a node of a common edge
                        switch (controlNodeHandling_)
                        {
                            case FIX_TO_CORRECT_EDGE :
                                // we do not track it anymore and use the mirror to map to the correct edge
                                subsnakesToSnakeCoefMap_[mapIdx] = positionOfMirrorNode;
                                coefToTrack_[mapIdx] = false;
                                coefToHide_[mapIdx] = false;
                                coefToFreeze_[mapIdx] = false;
                            break;
                            
                            case HIDE_AND_FREEZE :
                                // we hide and freeze this one
                                int positionOfNewNode = tempCoef.size();
                                subsnakesToSnakeCoefMap_[mapIdx] = positionOfNewNode;
                                coefToTrack_[mapIdx] = true;
                                currentNode.freeze();
                                coefToFreeze_[mapIdx] = true;
                                coefToHide_[mapIdx] = true;
                                currentNode.hide();
                                tempCoef.add(currentNode);
                            break;
                            
                            case FREEZE :
                                // we freeze this one
                                positionOfNewNode = tempCoef.size();
                                subsnakesToSnakeCoefMap_[mapIdx] = positionOfNewNode;
                                coefToTrack_[mapIdx] = true;
                                currentNode.freeze();
                                coefToFreeze_[mapIdx] = true;
                                coefToHide_[mapIdx] = false;
                                tempCoef.add(currentNode);
                            break;
                                
                            case NONE :
                                // we do as if node belonged to clean edge (i.e don't take into account that it is in fact shared)
                                positionOfNewNode = tempCoef.size();
                                subsnakesToSnakeCoefMap_[mapIdx] = positionOfNewNode;
                                coefToTrack_[mapIdx] = true;
                                coefToHide_[mapIdx] = false;
                                coefToFreeze_[mapIdx] = false;
                                tempCoef.add(currentNode);
                            break;
                        }
                    }
                    else  // !isNewNode
                    {
                        // this node is something else
                        subsnakesToSnakeCoefMap_[mapIdx] = positionOfCurrentNode;
                        coefToTrack_[mapIdx] = false;
                        coefToHide_[mapIdx] = false;
                        coefToFreeze_[mapIdx] = false;
                    }
                    
                }
                else  // !initNodes
                {
                    // do something only for tracked nodes
                    // (those chosen to be kept in initNodes step)
                    if (coefToTrack_[mapIdx])
                    {
                        // hide and freeze if they have been set so
                        if (coefToHide_[mapIdx])
                            currentNode.hide();
                        if (coefToFreeze_[mapIdx])
                            currentNode.freeze();
                        // store them
                        tempCoef.add(currentNode);
                    }
                }
                mapIdx++;
            }  // end for(int j = 0; j < allM_[i]; j++)
        }  // end for(int i = 0; i < nSubsnakes_; i++)
        M_ = tempCoef.size();
        
        // Check that snake size didn't change
        if(!initNodes && M_ != backupM)
        {
            System.err.println("GlobalSnake.M_ has changed !");
            return;
        }
        
        // Convert it to array
        coef_ = new Snake2DNode[M_];
        tempCoef.toArray(coef_);
        
        coefUpToDate_ = true;
    }
    private void buildControlNodes(boolean initNodes){ buildControlNodesMain(initNodes, false); }
    private void rebuildControlNodes(boolean initNodes){ buildControlNodesMain(initNodes, true); }
    
    private void initialize()
    {
        // Create all subsnakes
        createSubsnakes();
        // Create global contour
        buildControlNodes(true);
        // Build graph linking nodes between subsnakes
        graph_ = new GlobalSnakeGraph(this);
        // Perform intermediate subdivision if needed
        boolean doIntermedSubdiv = (Level_ > intermediateSubdiv_) && (intermediateSubdiv_ > 0);
        if (doIntermedSubdiv)
        {
            recreateSubsnakes();    // Create subsnakes again with intermediate subdivision
            // The earlier gather set the flag, so it is cleared to let the regather with mirror
            // detection run.
            coefUpToDate_ = false;
            rebuildControlNodes(true);
        }
        // Create global contour subdivision
        buildSubdivisionNodes(true);
        // update graph with newly created subdiv points
        graph_.buildSubsnakeSubdivisionMapping();
        // set global snake for all subsnakes
        for(SubsnakeSD subsnake : subsnakes_)
            subsnake.setGlobalSnake(this);
        
        switch (BASIS_FUNCTION)
        {
            case DESLAURIERSDUBUC :
                // Contour arrays use 50 samples per control node, e.g. M_ 12 gives MR_ 600;
                // subdivision arrays take MSub_ entries.
                NR_ = BSplineBasis.QUADRATICBSPLINESUPPORT * 50;
                MR_ = M_ * 50;
                PIM_ = Math.PI / M_;
                PI2M_ = 2.0 * PIM_;
                xSnakeContour_ = new double[MR_];
                ySnakeContour_ = new double[MR_];
                xSnakeTangentVector_ = new double[MR_];
                ySnakeTangentVector_ = new double[MR_];
                xSnakeContourSubdivision_ = new double[MSub_];
                ySnakeContourSubdivision_ = new double[MSub_];
                xSnakeTangentVectorSubdivision_ = new double[MSub_];
                ySnakeTangentVectorSubdivision_ = new double[MSub_];
                qLUT_ = new double[M_][M_];
                snakeContourBoundingBox_ = new Rectangle();
                snakeShellBoundingBox_ = new Rectangle();
                // Life restarts at its maximum each time the snake is rebuilt.
                life_ = maxLife_;
                buildLUTs();
                updateSnakeSkin();
                updateAreaSubdivision();
            break;
            default :
                System.err.println("Basis function type not supported in GlobalSnake.");
        }
        
    }
    
    private void createSubsnakesMain(boolean withIntermedSubdiv)
    {
        // global snake structures
        allM_ = new int[nSubsnakes_];
        allMSub_ = new int[nSubsnakes_];
        subsnakes_ = new SubsnakeSD[nSubsnakes_];
        // Reset so it ends with exactly one map per subsnake, indexed by subsnake id.
        oldToNewCoefsMap_ = new ArrayList<>();
        ESnakeParametersSD params;
        Snake2DNode[] nodes;
        int sumM = 0, sumMSub = 0;
        
        // subsnake specific
        SubsnakeSD subsnake;
        
        // store original subsnakes
        for(int i = 0; i < nSubsnakes_; i++)
        {
            params = allSubsnakeParameters_[i];
            nodes = allSubsnakeCoefs_.get(i).toCoef();
            
            // apply intermediate subdivision if required
            if(withIntermedSubdiv)
            {
                // Nodes are subdivided first because the adapted parameters take their node count
                // from the new nodes.
                nodes = applyIntermediateSubdivisionToNodes(nodes, params, intermediateSubdiv_);
                params = applyIntermediateSubdivisionToParams(nodes, params, intermediateSubdiv_);
            }
            else
                buildOldToNewMapping(nodes, nodes);
            
            // store new subsnake
            subsnake = new SubsnakeSD(imageLUTs_, params, i);
            subsnake.setNodes(nodes);
            subsnakes_[i] = subsnake;
            // Counts are read back from the subsnake rather than from the input arrays.
            allM_[i] = subsnake.getNumNodes();
            sumM += allM_[i];
            allMSub_[i] = subsnake.getNumSubdivisionPoints();
            sumMSub += allMSub_[i];
        }
        totalM_ = sumM;
        totalMSub_ = sumMSub;
        
        // correct parent global parameters if we did intermediate subdiv
        if(withIntermedSubdiv)
            setLevelSubdivision(Level_ - intermediateSubdiv_);
    }
    private void createSubsnakes(){ createSubsnakesMain(false); }
    private void recreateSubsnakes(){ createSubsnakesMain(true); }
    
    /**
     * Subdivides the given nodes numInterSubdiv times with a temporary snake.
     * 
     * @param oldNodes
     * @param oldParams
     * @param numInterSubdiv
     * @return the subdivision points of the temporary snake
     */
    private Snake2DNode[] applyIntermediateSubdivisionToNodes(Snake2DNode[] oldNodes, ESnakeParametersSD oldParams, int numInterSubdiv)
    {
        int oldM = oldNodes.length;
        // create temporary snake
        ESnakeParametersSD tempParam = new ESnakeParametersSD(oldParams.getDetectType(), oldM, numInterSubdiv, oldParams.getBasisFunctionType(), oldParams.getMScalingFactor(), oldParams.getEnergyType(), oldParams.getAlpha(), oldParams.getPriorShapeType(), oldParams.getMaxLife(), oldParams.isImmortal(), oldParams.getMultiresolutionType());
        ESnakeSD tempSnake = new ESnakeSD(imageLUTs_, tempParam, null, null);
        // subdivide it numInterSubdiv times
        tempSnake.setNodes(oldNodes);
        Snake2DNode[] newNodes = tempSnake.getSubdivisionPoints();
        buildOldToNewMapping(oldNodes, newNodes);
        return newNodes;
    }
    
    private ESnakeParametersSD applyIntermediateSubdivisionToParams(Snake2DNode[] newNodes, ESnakeParametersSD oldParams, int numInterSubdiv)
    {
        // E.g. subsnake level 4 with 2 intermediate levels leaves 2, so the intermediate and
        // remaining levels add up to the original.
        int adaptedLevel = oldParams.getSubdivisionLevel() - numInterSubdiv;
        int adaptedM = newNodes.length;
        return new ESnakeParametersSD (oldParams.getDetectType(), adaptedM, adaptedLevel, oldParams.getBasisFunctionType(), oldParams.getMScalingFactor(), oldParams.getEnergyType(), oldParams.getAlpha(), oldParams.getPriorShapeType(), oldParams.getMaxLife(), oldParams.isImmortal(), oldParams.getMultiresolutionType());
    }
    
    private void buildOldToNewMapping(Snake2DNode[] oldNodes, Snake2DNode[] newNodes)
    {
        int oldM = oldNodes.length;
        int[] map = new int[oldM];
        for (int j = 0; j < oldM; j++)
        {
            // Searches by equals; an original node missing from the new array leaves its entry at
            // 0 after the warning.
            int index = Arrays.asList(newNodes).indexOf(oldNodes[j]);
            if (index > -1)
                map[j] = index;
            else
                System.err.println("Warning : unable to map original to new nodes after intermed subdiv !");
        }
        oldToNewCoefsMap_.add(map);
    }
    
    private boolean belongToCleanEdge(Snake2DNode node)
    {
        return graph_.belongToCleanEdge(node);
    }
    
    /**
     * getInitialMirrorNode -- returns the mirror node of the input node, as given by the graph
     */
    private Snake2DNode getInitialMirrorNode(Snake2DNode inputNode, int subsnakeId)
    {
        return graph_.getMirrorNode(inputNode, subsnakeId);
    }
    
    /**
     * Updates allSubsnakeCoefs by replacing original coordinates with newest coordinates from subsnakes.
     * Use old to new coef map to match nodes.
     */
    private void refreshInitCoefs()
    {
        for(int i = 0; i < nSubsnakes_; i++)
        {
            // The initial shape's own size is used, so only original nodes are written back, never
            // nodes added by intermediate subdivision.
            int origM = allSubsnakeCoefs_.get(i).size();
            Point2D.Double seedPoint = allSubsnakeCoefs_.get(i).getStartingPoint();
            Snake2DNode[] origNodes = new Snake2DNode[origM];
            Snake2DNode[] currNodes = subsnakes_[i].getNodes();
            int[] map = oldToNewCoefsMap_.get(i);
            for(int j = 0; j < origM; j++)
                origNodes[j] = currNodes[map[j]];
            allSubsnakeCoefs_.set(i, new SubsnakeInitialShape(origNodes, seedPoint));
        }
    }
    
    private double sumEnergy()
    {
        double sumE = 0;
        for(int i = 0; i < nSubsnakes_; i++)
            sumE += subsnakes_[i].energy();
        // Life only counts down for mortal snakes; reaching exactly 0 marks the snake dead.
        if(!immortal_)
        {
            life_--;
            if(life_ == 0)
                alive_ = false;
        }
        return sumE;
    }
}
