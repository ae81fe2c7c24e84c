/*
 * Turns the parsed board data (parts, nets, texts and the board outline) into tool motions issued
 * through an export object: drawing, milling isolation and copper areas, cutting the outline, and
 * drilling. A static map of hole lists keyed by drill bit diameter is filled by SortHoles, then
 * read by Drill and checked by millDrawDots, so SortHoles has to run before Drill. Draw() and
 * Mill(nets) walk the configured order lists in prisavex, catching and reporting each element's
 * Exception so later elements still run. Most paths follow one pattern: raise the tool to moving
 * position, fast move to the first point, lower to working depth, then make working moves.
 */
package prisavex;

import gpc.Gpc;
import gpc.jgpc.jgpc;

import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

public class Job implements IJobProcessing
{
	/**
	 * Every motion in this class goes through this object; it is set once by the constructor and
	 * handed out by GetExport.
	 */
	private export processMan;	
	/**
	 * Static and shared by every Job instance, keyed by drill bit diameter in nm; it persists
	 * between calls, so SortHoles adds its fixed corner and origin holes only while the map is
	 * empty and otherwise appends.
	 */
	static HashMap<Long, LinkedList<Hole>> hmHoles = new HashMap<Long, LinkedList<Hole>>();
	
	/**
	 * Added in SortHoles to each part pin hole and via hole position, but not to the fixed corner
	 * and origin holes.
	 */
	public static Point2D.Double s_TempOffsetInNM = new Point2D.Double(0, 0);
	
	public Job(export pProcessMan)
	{
		this.processMan = pProcessMan;
	}
	
	public export GetExport()
	{
		return this.processMan;
	}
	
	/**
	 * For each part, lifts the tool, fast moves to the part position and lets every footprint pin
	 * draw itself on the selected copper layer; pDrawHoles is passed through to each pin.
	 */
	public void Draw(parts pParts, boolean pDrawHoles)
	{	
		processMan.SetSpeed(prisavex.FEED_RATE_DRAWING);
		
		for (parts.part Item : pParts.Parts.values())
		{ 								
			
			//lift the tool and move fast to the part position
			processMan.ToolToMovingPosition(); 			
			processMan.MoveXYFast(Item.GetPartPosition().GetPosition().ToPoint2D());			
						
			footprints.footprint fpt = Item.GetFootprint();
			
			if (fpt == null)
				throw new java.lang.UnknownError(String.format("Footprint %1$s is not defined",Item.GetShape()));
			
			for (footprints.footprint.Pin pin : fpt.GetPins().values())
			{				
				pin.Draw(processMan, Item.GetFinalLayerIdx(options.sCopperLayers.get(prisavex.SelectedLayerName)), Item.GetPartPosition(), pDrawHoles);												
			}				
		}		
	}
	
	/**
	 * Walks nets in draw priority order; each segment on the selected layer becomes one ladder
	 * line from vertex segIdx to vertex segIdx+1, so every connection needs one more vertex than
	 * it has segments.
	 */
	public void Draw(nets pNets)
	{
		processMan.SetSpeed(prisavex.FEED_RATE_DRAWING);		
		
	
		Point<Long> srcPoint = new Point<Long>(new Long(0), new Long(0));
		Point<Long> dstPoint = new Point<Long>(new Long(0), new Long(0));
		
		//main loop nets
		for (nets.net nt : pNets.NetListByDrawPriority)
		{							
			//main loop connections			
									
			for (int conIdx = 0; conIdx < nt.GetConnections().length; conIdx++)
			{
				nets.net.Connection conn = nt.GetConnections()[conIdx];
				
				//main loop sections (segments)
					
				for (int segIdx = 0; segIdx < conn.GetSegments().length; segIdx++) 
				{								
					if (conn.GetSegments()[segIdx].GetIdxLayer() != options.sCopperLayers.get(prisavex.SelectedLayerName)) continue;
					
					// An end counts as touching a through-hole pad only when pads are not filled
					// and its vertex lies on the "thru pad" layer; in that case the end point is
					// moved off the vertex before drawing.
					Boolean srcConnectedToPadWithHole = !prisavex.FILL_PADS && conn.GetVertexes()[segIdx].GetLayerIdx() == options.sCopperLayers.get("thru pad");
					Boolean dstConnectedToPadWithHole = !prisavex.FILL_PADS && conn.GetVertexes()[segIdx+1].GetLayerIdx() == options.sCopperLayers.get("thru pad");										
											
					if (srcConnectedToPadWithHole || dstConnectedToPadWithHole)
					{																	
						if (srcConnectedToPadWithHole)				
						{
							nets.net.PinInTermsOfNet pinCurrSrc = nt.GetPins().get(conn.GetSourcePinIdx());
							Long holeDiameter = pinCurrSrc.GetPart().GetFootprint().GetPins().get(pinCurrSrc._PartPinName).GetHoleDiameter();
							// The hole diameter is negated and halved in Long arithmetic: 800000
							// gives -400000, and an odd 800001 also gives -400000 because the
							// division truncates toward zero.
							srcPoint = conn.GetVertexes()[segIdx].GetPoint().GetShortedPointFrom(conn.GetVertexes()[segIdx+1].GetPoint(), holeDiameter * -1 / 2);
						}
						else
						{
							srcPoint = conn.GetVertexes()[segIdx].GetPoint();
						}												

						
						if (dstConnectedToPadWithHole)			
						{				
							nets.net.PinInTermsOfNet pinCurrDst = nt.GetPins().get(conn.GetDestinationPinIdx());
							Long holeDiameter = pinCurrDst.GetPart().GetFootprint().GetPins().get(pinCurrDst._PartPinName).GetHoleDiameter();				
							dstPoint = conn.GetVertexes()[segIdx+1].GetPoint().GetShortedPointFrom(conn.GetVertexes()[segIdx].GetPoint(), holeDiameter * -1 / 2);
						}
						else
						{
							dstPoint = conn.GetVertexes()[segIdx + 1].GetPoint();
						}					
						
					}							
					else
					{
						srcPoint = conn.GetVertexes()[segIdx].GetPoint();
						dstPoint = conn.GetVertexes()[segIdx + 1].GetPoint();
					}
					 
						
					// Only srcPoint carries the width used for the ladder line: segment thickness
					// plus twice the half-width margin, e.g. 300000 + 2 * 100000 = 500000 nm.
					srcPoint.setThickness(conn.GetSegments()[segIdx].GetThickness() + 2 * prisavex.ADDED_CONN_WIDTH_HALF_IN_NM);																				
		
					//draw segments				
					processMan.ToolToMovingPosition(); //move to the origin first
					processMan.MoveXYFast(srcPoint.ToPoint2D());
					processMan.ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);

									
					processMan.LadderStyleLine(srcPoint, dstPoint);//hatch line
		
				}					
				
				//draw vertexes itself
				for (int vtxIdx = 0; vtxIdx < conn.GetVertexes().length; vtxIdx++)
				{
					// Runs after all segments of the connection and has no layer test, so each
					// vertex of the connection draws its via whether or not any segment was on the
					// selected layer.
					conn.GetVertexes()[vtxIdx].DrawVia(processMan, !prisavex.FILL_PADS);
				}				
			}
			
		}
	}	
	
	public void Draw(texts pTexts)
	{
		// Returns without setting speed when there are no texts, or none on the selected copper
		// layer.
		if (pTexts.Texts.isEmpty()) return;
		
		if (!pTexts.Texts.containsKey(options.sCopperLayers.get(prisavex.SelectedLayerName))) return;
		
		processMan.SetSpeed(prisavex.FEED_RATE_DRAWING);
		
		List<List<Point2D.Double>> pol = null;
		
		Point2D.Double previousPoint;
		
		for (texts.text currentText : pTexts.Texts.get(options.sCopperLayers.get(prisavex.SelectedLayerName)))
		{						
		
			// The outline includes the added text width; a text that yields no outline is skipped.
			pol = currentText.GetTextAsDirtyPoly(prisavex.ADDED_TEXT_WIDTH_IN_NM);
			
			if (pol == null) continue;	
		
			for (List<Point2D.Double> contour : pol)
			{			
						
				processMan.ToolToMovingPosition();																							
				
				// i marks the first point of a contour: that point gets a fast move and a plunge,
				// and each later point gets a ladder line from the previous one at the text's
				// stroke width.
				int i = 0;
				previousPoint = null;				
				
				for (Point2D.Double pt : contour)
				{																	
					if (i > 0)
					{						
						processMan.LadderStyleLine(new Point<Long>(previousPoint, currentText.GetStrokeWidth()), new Point<Long>(pt, currentText.GetStrokeWidth()));
					}       												
					else
					{												
						processMan.MoveXYFast(pt);	
						processMan.ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);
					}
					
					previousPoint = pt;
					
					i++;
				}			
			}
			
			// The tool is raised after each text, and also before each of its contours.
			processMan.ToolToMovingPosition();
		}
	}
	
	
	/**
	 * Draws the outline through every point in order; only the first point sets speed, goes to the
	 * init position, fast moves and plunges.
	 */
	public void Draw(board pBoard)
	{
		if (pBoard.QPoints.isEmpty()) return; //nothing to draw
			
		Point<Long> actualPoint = null;
		
		int cnt = 0;
		
		for (Point p : pBoard.QPoints)
		{					    	
	           if ((cnt++) > 0) 
	        	   processMan.LadderStyleLine(actualPoint, p);     
	           else
	           {
	        	   processMan.SetSpeed(prisavex.FEED_RATE_DRAWING);
	        	   processMan.ToolToInitPosition();	        	   		                
	        	   processMan.MoveXYFast(p.ToPoint2D());	        	   	        	   
	                    
	        	   processMan.ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);			                    
				}
	           actualPoint = p;			
		}
		
		// Closes the outline back to the first point; with a single point this is a line from that
		// point to itself.
		processMan.LadderStyleLine(actualPoint, pBoard.QPoints.get(0));
	}

	/**
	 * Same walk as Draw(board), but with plain working moves at milling feed; it does nothing when
	 * MILL_BOARD is off, and it does not raise the tool at the end.
	 */
	public void Mill(board pBoard)
	{
		if (pBoard.QPoints.isEmpty()) return; //nothing to mill
											
		if (!prisavex.MILL_BOARD) return;
			
		int cnt = 0;
		
		for (Point p : pBoard.QPoints)
		{					    	
	           if ((cnt++) > 0) 
	        	   processMan.MoveXYWorking(p.ToPoint2D());   
	           else
	           {
	        	   processMan.SetSpeed(prisavex.FEED_RATE_MILLING);
	        	   processMan.ToolToInitPosition();	        	   		                
	        	   processMan.MoveXYFast(p.ToPoint2D());	        	   	        	   
	                    
	        	   processMan.ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);			                    
				}
		}
		
		//do a complete start to end moving (cutting)
		processMan.MoveXYWorking(pBoard.QPoints.get(0).ToPoint2D());	
	}
	
	/**
	 * Cuts along the outline through the board at cutting feed. The final move closes the loop.
	 */
	public void Cut(board  pBoard)
	{	
		if (pBoard.QPoints.isEmpty()) return; //nothing to cut
		
		processMan.SetSpeed(prisavex.FEED_RATE_CUTTING);
		processMan.ToolToInitPosition();
		processMan.MoveXYFast(pBoard.QPoints.get(0).ToPoint2D());
		// Plunges to the drill depth rather than the mill depth.
		processMan.ToolToWorkingPosition(prisavex.Z_DRILL_DEPTH_IN_MM);
		
		// The first point was already reached by the fast move, so the walk starts at index 1; for
		// a one-point outline the sublist is empty.
		for (Point<Long> p : pBoard.QPoints.subList(1, pBoard.QPoints.size()))
			processMan.MoveXYWorking(p.ToPoint2D());
		
		processMan.MoveXYWorking(pBoard.QPoints.get(0).ToPoint2D());
		processMan.ToolToMovingPosition();
	}
	
	/**
	 * Maps a wanted diameter to the first entry of DRILL_BIT_DIAMETERS_IN_NM, in array order, that
	 * lies within plus or minus the tolerance. With tolerance 50000 and bits {800000, 1000000}:
	 * 830000 gives 800000, 950000 gives 1000000 (exactly at the limit), and 1200000 throws
	 * NoSuchElementException.
	 */
	private static Long getAppropriateHoleDiameter(Long pRealDiameter) 
	{
		Long previousDiameter = (long)0;
		for (Long diameter : prisavex.DRILL_BIT_DIAMETERS_IN_NM)
		{
			if (Math.abs(pRealDiameter - diameter) <= prisavex.DRILL_BIT_TOLERANCE_IN_NM)
			{
				if ((pRealDiameter - prisavex.DRILL_BIT_TOLERANCE_IN_NM <= diameter) && (diameter <= pRealDiameter + prisavex.DRILL_BIT_TOLERANCE_IN_NM))
				{
					return diameter;
				}
				else
				{
					System.err.printf("Warning: no drill bit for diameter %.2f in tol %.2f found, diameter %.2f will be used instead.\n",(float)pRealDiameter / 1E06, (float)prisavex.DRILL_BIT_TOLERANCE_IN_NM / 1E06, (float)previousDiameter / 1E06);
					return previousDiameter;
				}								
			}
			previousDiameter = diameter;
		}
		
		throw new NoSuchElementException(String.format("No suitable drill bit found for diameter %1$d. Check your DRILL_BIT_DIAMETERS_IN_NM in config file or modify DRILL_BIT_TOLERANCE_IN_NM", pRealDiameter));				
	}
	
	/**
	 * Fills hmHoles in four steps: fixed holes when the map is empty, part pin holes, via holes,
	 * optional copies for enlarged repeats. It then orders each list along a nearest-neighbour
	 * path. A second call appends all pin and via holes again.
	 */
	public static void SortHoles(parts pParts)
	{				
		if (hmHoles.isEmpty())
		{
			if (prisavex.DRILL_HOLES_IN_BOTTOM_CORNERS)
			{
				if (!hmHoles.containsKey(prisavex.HOLE_IN_BOTTOM_CORNER_DIAMETER_IN_NM))
					hmHoles.put(prisavex.HOLE_IN_BOTTOM_CORNER_DIAMETER_IN_NM, new LinkedList<Hole>());													
										
				// Fixed holes are flagged absolute; the left one sits at the working area's left x
				// and y 0.
				hmHoles.get(prisavex.HOLE_IN_BOTTOM_CORNER_DIAMETER_IN_NM).add(new Hole(new Point<Long>((long)prisavex.WORKING_AREA_LEFT_BOTTOM_POINT_IN_NM.x, new Long(0)), true));
				
				// The right hole is at the width converted from mm to nm plus the left x, e.g. 100
				// mm with left x 0 gives 100000000 nm.
				hmHoles.get(prisavex.HOLE_IN_BOTTOM_CORNER_DIAMETER_IN_NM).add(new Hole(new Point<Long>((long)(prisavex.WORKING_AREA_WIDTH_IN_MM * 1000000 + prisavex.WORKING_AREA_LEFT_BOTTOM_POINT_IN_NM.x ) , new Long(0)), true));
			}
			
			if (prisavex.DRILL_HOLE_IN_ORIGIN)
			{
				if (!hmHoles.containsKey(prisavex.HOLE_IN_ORIGIN_DIAMETER_IN_NM))
					hmHoles.put(prisavex.HOLE_IN_ORIGIN_DIAMETER_IN_NM, new LinkedList<Hole>());								
											
				hmHoles.get(prisavex.HOLE_IN_ORIGIN_DIAMETER_IN_NM).add(new Hole(new Point<Long>(new Long(0), new Long(0)), true));															
			}												
		}
							
		//InsertPart holes/pads
		for (parts.part currentPart : pParts.Parts.values())
		{						
			// Only pins with a positive hole diameter produce holes.
			for (footprints.footprint.Pin currentPin : currentPart.GetFootprint().Pins.values())
			{	
				if (currentPin.GetHoleDiameter() > 0)
				{				
					// The pin coordinates are combined with the part's side flag and angle by the
					// Point constructor; the resulting offset is added to the part position to
					// give the absolute hole point.
					Point<Long> pointInsidePart = new Point<Long>(currentPin.GetX(), currentPin.GetY(), 
							currentPart.GetPartPosition().isSideChanged(), currentPart.GetPartPosition().getAngle());
					
					Point<Long> absolutePinPoint = new Point<Long>(Long.valueOf(currentPart.GetPartPosition().GetPosition().getX() + pointInsidePart.getX()), Long.valueOf(currentPart.GetPartPosition().GetPosition().getY() + pointInsidePart.getY()));					
					
					// The added width is applied before rounding to a bit; if no bit fits, the
					// exception leaves SortHoles with the map partly filled.
					Long kDiameter = getAppropriateHoleDiameter(currentPin.GetHoleDiameter()+ prisavex.ADDED_HOLE_DIAMETER_WIDTH_IN_NM);															
					
					if (hmHoles.get(kDiameter) == null)
					{
						hmHoles.put(kDiameter, new LinkedList<Hole>());					
					}
										 						
					hmHoles.get(kDiameter).add(new Hole(absolutePinPoint.AddPoint2D(s_TempOffsetInNM), false));
					
				}
			}							
		}	
		
		//InsertNets holes
		for (nets.net currNet : prisavex.s_nets.Nets.values())
		{
			// Via holes come from every net in prisavex.s_nets, not from pParts, and are rounded
			// to a bit without the added hole width.
			for (nets.net.Connection currConnection : currNet.GetConnections())
			{
				for (nets.net.Connection.vertex currVertex : currConnection.GetVertexes())
				{
					if (currVertex.GetViaDrillHoleDiameter() > 0)
					{
						Long kDiameter = getAppropriateHoleDiameter(currVertex.GetViaDrillHoleDiameter());
						
						if (hmHoles.get(kDiameter) == null)
						{
							hmHoles.put(kDiameter, new LinkedList<Hole>());
						}
										
						hmHoles.get(kDiameter).add(new Hole(currVertex.GetPoint().AddPoint2D(s_TempOffsetInNM), false));						
					}
				}
			}
		}
		
		// With a nonzero increment, each hole in a list up to the max diameter is also put into
		// the lists of N_HOLE_DRILL_REPEAT further bits, each one increment larger (or smaller, if
		// negative) than the last. Drill then skips its pecking loop.
		if (prisavex.N_HOLE_DRILL_REPEAT_ADDED_DIAMETER_IN_NM != 0)
		{
			// The configured array is cloned, so reversing the list leaves
			// DRILL_BIT_DIAMETERS_IN_NM in its own order.
			List<Long> drillBitsDiametersArrayList = Arrays.asList(prisavex.DRILL_BIT_DIAMETERS_IN_NM.clone());
			
			// For a positive increment the lists are visited in reverse array order; if the bits
			// are listed ascending, each larger list is processed before smaller ones copy holes
			// into it, so a copied hole is not enlarged again.
			if (prisavex.N_HOLE_DRILL_REPEAT_ADDED_DIAMETER_IN_NM > 0)
				Collections.reverse(drillBitsDiametersArrayList);
			
			for (Long kDiameter : drillBitsDiametersArrayList)
			{
				if (kDiameter > prisavex.N_HOLE_DRILL_REPEAT_MAX_DIAMETER_IN_NM) continue;
							
				LinkedList<Hole> drills = hmHoles.get(kDiameter);
				
				if (drills != null)
				{							
					long rawAddedDiameter = 0;
					
					for (int i=0; i < prisavex.N_HOLE_DRILL_REPEAT; i++)
					{
						// The increment accumulates: from 800000 with an increment of 200000 and
						// two repeats, bits are looked up for 1000000 and then 1200000.
						rawAddedDiameter += prisavex.N_HOLE_DRILL_REPEAT_ADDED_DIAMETER_IN_NM;
						
						for (int idx=0; idx < drills.size(); idx++)
						{								
							Long addedDiameter = getAppropriateHoleDiameter(kDiameter + rawAddedDiameter);
							
							// Rounding back onto the same bit means the increment fell inside the
							// tolerance, e.g. 30000 added with tolerance 50000 still maps 830000
							// to 800000; this is reported as an error.
							if (addedDiameter.equals(kDiameter)) 
								throw new java.lang.UnknownError(String.format("Diameter %1$d is not specified in DRILL_BIT_DIAMETERS_IN_NM" ,kDiameter + rawAddedDiameter));																						
							
							if (hmHoles.get(addedDiameter) == null)
							{
								hmHoles.put(addedDiameter, new LinkedList<Hole>());
							}
							
							// The same Hole object is placed in both lists rather than a copy.
							hmHoles.get(addedDiameter).add(drills.get(idx));
						}			
					}
				}
			}
		}

		
		//sort drilled holes to make the drilling fast in terms of the shortest path
		for (Long kDiameter : prisavex.DRILL_BIT_DIAMETERS_IN_NM)
		{
			// Greedy nearest-neighbour ordering: for each position, the closest of the remaining
			// holes is swapped into the next slot, and the first hole stays first. For A(0,0),
			// B(10,0), C(1,0) the result is A, C, B.
			LinkedList<Hole> drills = hmHoles.get(kDiameter);

			if (drills != null)
			{						
				for (int startIdx=0; startIdx < drills.size()-1; startIdx++)						
				{						
					Long tmpHoleMinDist = Long.MAX_VALUE;
					// Starts at the last index; the strict comparison below keeps the earliest of
					// equally near holes.
					int tmpHoleMinIdx = drills.size()-1;							
					Long dist;
					
					Point<Long> workingHole = drills.get(startIdx).point;
					
					for (int idx=startIdx+1; idx<drills.size(); idx++)
					{											
						if ((dist = drills.get(idx).point.GetLineLength(workingHole)) < tmpHoleMinDist)
						{
							tmpHoleMinDist = dist;
							tmpHoleMinIdx = idx;
						}
					}
					
					java.util.Collections.swap(drills, tmpHoleMinIdx, startIdx + 1);									
				}
			}						
		}							
	}
	
	/**
	 * Drills bit by bit in array order, skipping bits with no list; a tool change is requested
	 * only when more than one bit is configured, with the diameter converted to mm with two
	 * decimals.
	 */
	public void Drill(parts pParts)
	{
		processMan.SetSpeed(prisavex.FEED_RATE_DRILLING);
								
		for (Long kDiameter : prisavex.DRILL_BIT_DIAMETERS_IN_NM)
		{				
			LinkedList<Hole> drills = hmHoles.get(kDiameter);
						
			if (drills != null)
			{																		
				processMan.ToolToChangePosition();
				
				if (prisavex.DRILL_BIT_DIAMETERS_IN_NM.length > 1)
					processMan.ToolChange(String.format("%1$.2f", (float)kDiameter / 1000000) );
									
				for (Hole hole : drills)
				{				
					// The global absolute-coordinates flag is on only while this hole's moves are
					// issued; it is cleared again after every hole.
					if (hole.absolute)
						prisavex.IS_ABSOLUTE_COORDINATES = true;
							
					processMan.MoveXYFast(hole.point.ToPoint2D());
											
					processMan.ToolToMovingPosition();	
					
					processMan.ToolToWorkingPosition(prisavex.Z_DRILL_DEPTH_IN_MM);
				
					//simulate drilling by changing the value around hole depth
					if (prisavex.N_HOLE_DRILL_REPEAT_ADDED_DIAMETER_IN_NM == 0)					
					{
						for (int i = prisavex.N_HOLE_DRILL_REPEAT; i > 0; i--)
						{												
							processMan.ToolToWorkingPosition(prisavex.Z_ZERO_POSITION_IN_MM);
							
							processMan.ToolToWorkingPosition(prisavex.Z_DRILL_DEPTH_IN_MM * 0.9);
							
							processMan.ToolDwell(prisavex.DWELL_PERIOD_DRILLING_IN_MS); //delay time to make hole been really drilled
						}
					}																	
					
					processMan.ToolToMovingPosition();
					
					prisavex.IS_ABSOLUTE_COORDINATES = false;			
				}	
			}			
		}
				
		
	}
	
	/**
	 * Uses each net's stored polygon for the layer, in draw priority order, and skips nets that
	 * have none.
	 */
	private void millNets(nets pNets, int selectedLayerIdx)
	{
		List<List<Point2D.Double>> pol = null;		
		
		for (nets.net currentNet : pNets.NetListByDrawPriority)
		{								
			pol = currentNet.StoredPoly.get(selectedLayerIdx);
									
			if (pol == null) continue;						
			
			//draw the whole area at once
			if (prisavex.USE_RASTERIZATION)
			{									
				// Nets at or above the colour threshold switch the colour away from black, and
				// nothing here switches it back, so later nets keep that setting.
				if (currentNet.GetPrio() >= prisavex.RASTERIZATION_COLOR_INVERT_SWAP_DRAW_PRIORITY_THRESHOLD)  
					processMan.SetColorBlack(false);					

				// Below the fill threshold the configured fill flag is used; at or above it the
				// flag is inverted.
				if (currentNet.GetPrio() < prisavex.RASTERIZATION_FILL_POLYGONS_SWAP_DRAW_PRIORITY_THRESHOLD)  
					processMan.DrawWholePolygon(pol, prisavex.RASTERIZATION_FILL_POLYGONS);
				else
					processMan.DrawWholePolygon(pol, !prisavex.RASTERIZATION_FILL_POLYGONS);					
				
			}				
			else
			{
			
				// Without rasterization, nets that have copper areas on this layer are skipped
				// unless their outlines are to be milled.
				if ((currentNet.getAreasAsPoly(selectedLayerIdx) != null) && (!prisavex.MILL_COPPER_AREA_OUTLINE)) continue;				
										
				for (List<Point2D.Double> contour : pol)
				{							
					processMan.ToolToMovingPosition();
					
					int i = 0;					
					
					for (Point2D.Double pt : contour)
					{									
						if (i == 0)
						{
							processMan.MoveXYFast(pt);		
							processMan.ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);
						}
						else
							processMan.MoveXYWorking(pt);
						
						i++;
						
					}
					
					//move the mill to the origin to the polygon
					processMan.MoveXYWorking(contour.get(0));
					
					processMan.ToolToMovingPosition();
				
				}
			}
		}		
	}
	
	/**
	 * Negative texts take the outline that includes the stroke width and are never rasterized;
	 * positive texts use the plain outline.
	 */
	private void millTexts(int selectedLayerIdx)
	{
		List<List<Point2D.Double>> pol = null;		
			
		if (prisavex.s_texts.Texts.get(selectedLayerIdx) == null) return; //if there are no texts exit immediately
		
		for (texts.text currentText: prisavex.s_texts.Texts.get(selectedLayerIdx))
		{								
			//get the text as normal or, in case of negative, get it including stroke width			
			pol = (currentText.isNegative()) ? currentText.GetTextAsDirtyPoly(prisavex.ADDED_TEXT_WIDTH_IN_NM) : currentText.GetTextAsPoly(prisavex.ADDED_TEXT_WIDTH_IN_NM);
									
			if (pol == null) continue;						
			
			//draw the whole area at once
			if (prisavex.USE_RASTERIZATION && !currentText.isNegative())
			{									
					processMan.DrawWholePolygon(pol, prisavex.RASTERIZATION_FILL_POLYGONS);					
				
			}				
			else
			{			
				for (List<Point2D.Double> contour : pol)				
				{														
					processMan.ToolToMovingPosition();										
					
					int i = 0;					
				
					for (Point2D.Double pt : contour)
					{									
						if (i == 0)
						{
							processMan.MoveXYFast(pt);		
							processMan.ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);
						}
						else
							processMan.MoveXYWorking(pt);
						
						i++;
						
					}
					
					//move the mill to the origin to the polygon
					if (!currentText.isNegative())
						processMan.MoveXYWorking(contour.get(0));						
					
					processMan.ToolToMovingPosition();
				
				}
			}
		}		
	}
	
	/**
	 * Mills the pins not attached to any net as one polygon set from prisavex.s_parts.
	 */
	private void millUnconnectedPads(int selectedLayerIdx)
	{
		List<List<Point2D.Double>> pol = null;			
		
		pol = prisavex.s_parts.GetUnconnectedPinsAsPoly(selectedLayerIdx);		
								
		if (pol == null) return;						
		
		//draw it by rasterization
		if (prisavex.USE_RASTERIZATION)
		{										
			// The constant 100 acts as the draw priority of unconnected pads: the configured fill
			// is kept only while the fill threshold is above 100.
			if (100  < prisavex.RASTERIZATION_FILL_POLYGONS_SWAP_DRAW_PRIORITY_THRESHOLD)  
				processMan.DrawWholePolygon(pol, prisavex.RASTERIZATION_FILL_POLYGONS);
			else	
				processMan.DrawWholePolygon(pol, !prisavex.RASTERIZATION_FILL_POLYGONS);					
		}				
		else //traditional way of raster by a line process
		{		
			//foreach contour in the polygon																				
			for (List<Point2D.Double> contour : pol)				
			{														
				processMan.ToolToMovingPosition();									
				
				int i = 0;					
			
				for (Point2D.Double pt : contour)
				{									
					// The first point gets a fast move and a plunge, and then also the working
					// move below, which is a move to the same point.
					if (i == 0)
					{
						//move to initial position
						processMan.MoveXYFast(pt);		
						processMan.ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);					
					}
					
					//draw a line from the actual position to the new point
					processMan.MoveXYWorking(pt);
					
					i++;					
				}					
				
				//close the polygon only if it had any points
				if (i > 0)
				{
					//move the mill to the origin to the polygon
					processMan.MoveXYWorking(contour.get(0));	
												
					//tool back to moving position
					processMan.ToolToMovingPosition();		
				}
			}
		}
	}

	
	/**
	 * Mills every pad of every part on the selected layer, ignoring nets; a missing footprint
	 * throws before the per-pad try, so it ends the whole call.
	 */
	public void millAllPadsIsolated(int selectedLayerIdx)
	{
		processMan.SetSpeed(prisavex.FEED_RATE_MILLING);
		
		//foreach part
		for (parts.part Item : prisavex.s_parts.Parts.values())
		{ 								
			//find the footprint for the part
			footprints.footprint fpt = Item.GetFootprint();							
			
			if (fpt == null)
				throw new java.lang.UnknownError(String.format("Footprint %1$s is not defined",Item.GetShape()));			
			
			//draw all the pads that have been found for the footprint
			for (footprints.footprint.Pin pin : fpt.GetPins().values())
			{																	
				// A failing pad is reported and skipped, so the remaining pads are still milled.
				try
				{
					//ask for the polygon for the pad
					List<List<Point2D.Double>> pol = pin.GetPoly(selectedLayerIdx, Item.GetPartPosition());					
					
					if (pol == null) continue;				
					
					//draw the whole area at once
					if (prisavex.USE_RASTERIZATION)
					{										
						processMan.DrawWholePolygon(pol, prisavex.RASTERIZATION_FILL_POLYGONS);					
					}					
					else //traditional (cnc-like) way
					{
						for (List<Point2D.Double> contour : pol)				
						{														
							processMan.ToolToMovingPosition();									
							
							int i = 0;					
						
							for (Point2D.Double pt : contour)
							{									
								if (i == 0)
								{
									processMan.MoveXYFast(pt);		
									processMan.ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);
								}
								
								processMan.MoveXYWorking(pt);
								
								i++;
								
							}
							
							//move the mill to the origin to the polygon
							processMan.MoveXYWorking(contour.get(0));											
							
							processMan.ToolToMovingPosition();
						
						}
					}
				}
				catch (Exception ex) {System.err.format("Mill PADS error: %s\n", ex.getMessage());}
			}				
		}		
		
	}	
	
	/**
	 * Traces each thermal pad contour as given, without returning to its first point; the tool is
	 * lifted only before each contour.
	 */
	private void millThermalPads(int selectedLayerIdx)
	{
		List<List<Point2D.Double>> pol = null;			
		
		pol = prisavex.s_parts.GetThermalPadsAsDirtyPoly(selectedLayerIdx);		
								
		if (pol == null) return;						
												
		for (List<Point2D.Double> dirtyContour : pol)				
		{														
			processMan.ToolToMovingPosition();																						
			
			int i = 0;					
		
			for (Point2D.Double pt : dirtyContour)
			{																																				
				if (i == 0)
				{
					//move to initial position
					processMan.MoveXYFast(pt);		
					processMan.ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);					
				}
				
				//draw a line from the actual position to the new point
				processMan.MoveXYWorking(pt);
				
				i++;					
			}																					
						
		}		
	}
	
	/**
	 * Marks two dots at (0, 0) and at the working width on y 0 by plunging and dwelling, but only
	 * while hmHoles is empty and corner holes are enabled.
	 */
	public void millDrawDots()
	{
		//if not exist manually defined dots, draw the dots in bottom corners of the working area		
		if ((hmHoles.isEmpty()) && (prisavex.DRILL_HOLES_IN_BOTTOM_CORNERS))
		{
			processMan.SetDwellPeriod(1);
			
			// The empty list under the first bit makes the map non-empty, so a later call here
			// skips the dots and SortHoles skips its fixed holes.
			hmHoles.put(prisavex.DRILL_BIT_DIAMETERS_IN_NM[0], new LinkedList<Hole>());
			processMan.SetSpeed(prisavex.FEED_RATE_MILLING);

			processMan.ToolToMovingPosition();										
			processMan.MoveXYFast(new Point2D.Double(0, 0));
			processMan.ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);
			processMan.Dwell();
			
			processMan.ToolToMovingPosition();			
			processMan.MoveXYFast(new Point2D.Double((prisavex.WORKING_AREA_WIDTH_IN_MM * 1000000), 0));
			processMan.ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);
			processMan.Dwell();
			
			processMan.ToolToMovingPosition();
		}				
	}
	
	/**
	 * Same contour walk as millThermalPads, using the thermal via outlines from prisavex.s_nets.
	 */
	private void millThemalVias(int selectedLayerIdx)
	{
		List<List<Point2D.Double>> pol = null;

		pol = prisavex.s_nets.GetThermalViasAsDirtyPoly(selectedLayerIdx);
		
		if (pol == null) return;						
												
		for (List<Point2D.Double> dirtyContour : pol)				
		{														
			processMan.ToolToMovingPosition();																						
			
			int i = 0;					
		
			for (Point2D.Double pt : dirtyContour)
			{																																				
				if (i == 0)
				{
					//move to initial position
					processMan.MoveXYFast(pt);		
					processMan.ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);					
				}
				
				//draw a line from the actual position to the new point
				processMan.MoveXYWorking(pt);
				
				i++;					
			}																					
						
				
		}		
	}
	
	/**
	 * Merges the copper areas of all nets on the layer by polygon union, starting from an empty
	 * list; nets without areas add nothing, so the result may be empty.
	 */
	private List<List<Point2D.Double>> getCopperAreaListForRasterization(nets pNets, int selectedLayerIdx)
	{
		List<List<Point2D.Double>> pol = new LinkedList<List<Point2D.Double>>();					
		
		for (nets.net currentNet : pNets.NetListByDrawPriority)
		{
			if ((currentNet.getAreasAsPoly(selectedLayerIdx) == null)) continue;
			
			//merge by union
			pol = Gpc.s_gpc.GpcPolygonClip2(jgpc.gpc_op.GPC_UNION, currentNet.getAreasAsPoly(selectedLayerIdx), pol);
		}
		
		return pol;
	}
	
	/**
	 * Sets milling feed and the init position, then either mills pads only or runs each MILL_ORDER
	 * element in turn.
	 */
	public void Mill(nets pNets)
	{
		processMan.SetSpeed(prisavex.FEED_RATE_MILLING);				
		
		processMan.ToolToInitPosition();
	
		int selectedLayerIdx = options.sCopperLayers.get(prisavex.SelectedLayerName);
		
		if (prisavex.PROCESS_PADS_ONLY)
			millAllPadsIsolated(selectedLayerIdx);
		else
		{
			for (prisavex.orderElements moe : prisavex.MILL_ORDER)
			{
				try
				{
					switch (moe)
					{	
						case BOARD:
							// With rasterization on, the board outline is not milled here.
							if (!prisavex.USE_RASTERIZATION)
								Mill(prisavex.s_board);
							break;					
										
						case NETS:
							millNets(pNets, selectedLayerIdx);
							break;
							
						case UNCONNECTED_PADS:
							millUnconnectedPads(selectedLayerIdx);
							break;
							
						case THERMAL_PADS:
							millThermalPads(selectedLayerIdx);
							break;
	
						case THERMAL_VIAS:
							millThemalVias(selectedLayerIdx);
							break;
							
						case TEXTS:
							millTexts(selectedLayerIdx);
							break;
							
						case RESIDUAL_COPPER:
							// Switches the global settings to filled, inverted rasterization with
							// a NETS-only order and runs the existing processor again; that second
							// pass sees rasterization on and does not re-enter this branch.
							if (!prisavex.USE_RASTERIZATION)
							{
								prisavex.USE_RASTERIZATION = true;
								prisavex.RASTERIZATION_FILL_POLYGONS = true;
								prisavex.RASTERIZATION_INVERT = true;							
								prisavex.SetMillOrder("NETS");
								
								prisavex.s_prisavex.Process();
							}
							break;
							
	
						default:
							System.err.format("Warning: Element %s in MILL_ORDER is not supported  - ingnoring ...", moe.name());
					}
				}
				catch(Exception ex)
				{
					// Each element's Exception is reported and the loop moves on; Errors such as
					// UnknownError are not caught.
					System.err.format("Mill %s error: %s\n", moe.toString(), ex.getMessage());
				}
			}
		}
	}	
	
	/**
	 * Runs each DRAW_ORDER element in turn, or only the pads when pads-only mode is set; pads are
	 * drawn without holes in that mode.
	 */
	public void Draw()
	{
		if (prisavex.PROCESS_PADS_ONLY)
			Draw(prisavex.s_parts, false);
		else
		{
			for (prisavex.orderElements moe : prisavex.DRAW_ORDER)
			{
				try
				{
					switch (moe)
					{	
						case BOARD:
							Draw(prisavex.s_board);
							break;
							
						case NETS:
							Draw(prisavex.s_nets);
							break;			
							
						case TEXTS:
							Draw(prisavex.s_texts);
							break;
							
						case RESIDUAL_COPPER:														
							// Reconfigures the globals for a rasterized milling pass with drawing
							// turned off, then runs a fresh processor; because rasterization is
							// now on, that pass does not re-enter this branch.
							if (!prisavex.USE_RASTERIZATION)
							{
								prisavex.USE_RASTERIZATION = true;
								prisavex.RASTERIZATION_FILL_POLYGONS = true;
								prisavex.RASTERIZATION_INVERT = false;
								prisavex.JOB_DRAW = false;//draw was done, do not draw anymore
								prisavex.JOB_MILL = true;	
								
								//1. rasterization of residual copper and unconnected pads								
								prisavex.SetMillOrder("NETS UNCONNECTED_PADS THERMAL_PADS THERMAL_VIAS");								
							
								//2. design with unconnected pads replaced by ratsnest and mill it as the final design
								prisavex.SetMillOrder("NETS THERMAL_PADS");		
								// Threshold and ratsnest widths are set before the new processor
								// is created so that its run reads these values.
								prisavex.RASTERIZATION_COLOR_INVERT_SWAP_DRAW_PRIORITY_THRESHOLD = 50;
								
								//ratsnest appearance
								prisavex.ADDED_CONN_WIDTH_HALF_IN_NM = 250000L;
								prisavex.ADDED_PAD_RADIUS_IN_NM = 250000L;	
								prisavex.ADDED_VIA_RADIUS_IN_NM = 250000L;	
								
								// The static processor reference is cleared before the new
								// instance runs.
								prisavex.s_prisavex = null;
									
								(new prisavex()).Process();
							}
							break;					
							
						case PADS:
							// Holes are drawn in the pads when pads are not filled.
							Draw(prisavex.s_parts, !prisavex.FILL_PADS);
							break;

						default:
							System.err.format("Warning: Element %s in DRAW_ORDER is not supported - ingnoring ...", moe.name());
							
					}
				}
				catch(Exception ex)
				{
					System.err.format("Mill %s error: %s\n", moe.toString(), ex.getMessage());
				}
			}
		}
	}
	
	public void Finalize()
	{		
		// Ends the output through the export object; it is meant to follow all Draw, Mill, Cut and
		// Drill calls.
		processMan.Finalize();
	}
	
}
