package com.velvozo.ad;

/**
 * Sizes supported by the ad framework.
 */
public final class AdSize {
	
	
	/* Mobile ad sizes. These ads are intended to be shown on mobile screens. */
	public static final AdSize MA320X50= new AdSize(320,50);
	public static final AdSize MA320X100 = new AdSize(320,100);
	public static final AdSize MA300X250 = new AdSize(300,250);
	public static final AdSize MA728X90 = new AdSize(728,90);
	public static final AdSize MA300X100 = new AdSize(300,100);
	public static final AdSize MA336X280= new AdSize(336,280);
	/**
	 * Zero width and height mark the smart size rather than a fixed pixel size.
	 */
	public static final AdSize MASmartSize = new AdSize(0,0);
	
	private int adW;
	private int adH;
	
    /**
     * Package-private, so only the constants above are handed out; width and height are in the
     * units the caller treats them as.
     */
    AdSize(int w,int h){
    	this.adW = w;
    	this.adH = h;
    }
	
	public int getAdWidth(){
		return this.adW;
	}
	
	public int getAdHeight(){
		return this.adH;
	}
}
