/*
 * Holds one lane segment decoded from a 6-value native record and gives x for a given y on its
 * line. Slope and intercept are cached, so UpdataParam must run whenever the public coordinates
 * change.
 */
package com.fenrino.adas;

public class ADASLane {
	static public int member = 6;
	public int start_x,start_y,end_x,end_y;
	public boolean isFull,warning;
    public int side;
	
	private double slope,intercept; 
	public ADASLane(){
		start_x = start_y = end_x = end_y = 0;
		isFull = warning = false;
        side = 0;
	}
	
	
	
	/**
	 * Each flag is true only when its value is exactly 1.0.
	 */
	protected void setResult(double[] result,int offset){
		start_x = (int)result[offset];	
		start_y = (int)result[offset+1];	
		end_x = (int)result[offset+2];
		end_y = (int)result[offset+3];
		isFull = result[offset+4] == 1.0;
		warning = result[offset+5] == 1.0;
		// A vertical segment (start_x == end_x) yields an infinite or NaN slope in double
		// arithmetic; getX then answers the segment's x.
		slope = (double)(start_y - end_y) / (double)(start_x - end_x);
		intercept = (double)start_y - slope * (double)start_x;
	}
	
	public void UpdataParam(){
		slope = (double)(start_y - end_y) / (double)(start_x - end_x);
		intercept = (double)start_y - slope * (double)start_x;
	}
	
	/**
	 * Example: start (100,400), end (200,200) gives slope -2 and intercept 600, so getX(300) =
	 * (300-600)/-2 = 150.
	 */
	public int getX(int y){
		return start_x == end_x ? start_x : (int)(((double)y - intercept) / slope);
	}
}
