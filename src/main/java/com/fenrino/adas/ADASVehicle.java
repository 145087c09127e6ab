/*
 * Holds one detected vehicle decoded from a 9-value native record: box x, y, width, height,
 * distance, then four flags.
 */
package com.fenrino.adas;

public class ADASVehicle {
	static public int member = 9;
	public int x,y,width,height;
	public double distance;
	public boolean inHostLane,warning,FVM,FVC;

	public ADASVehicle(){
		x = y = width = height = 0;
		inHostLane = warning = FVM = FVC = false;
		distance = 0.0;
	}

	/**
	 * offset is the start of the record; each flag is true only when its value is exactly 1.0.
	 */
	protected void setResult(double[] result,int offset){
		x = (int)result[offset];
		y = (int)result[offset + 1];
		width = (int)result[offset + 2];
		height = (int)result[offset + 3];
		distance = result[offset + 4];
		inHostLane = result[offset + 5] == 1.0;
		warning = result[offset + 6] == 1.0;
		FVM = result[offset + 7] == 1.0;
		FVC = result[offset + 8] == 1.0;
	}
}
