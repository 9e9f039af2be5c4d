/*
 * Mutable width and height pair. The equals overloads compare both sides against another size or a
 * raw pair, with null never equal, and copy takes both values from another size while ignoring
 * null.
 */
package com.arcsoft.magicshotstudio.utils;

public class MSize {

    public int width;
    public int height;

    public MSize(){
    }
    public MSize(int cx,int cy){
    	width = cx;
    	height = cy;
    }

    public boolean equals(int cx,int cy){
    	if(width == cx && height == cy){
    		return true;
    	} else {
    		return false;
    	}
    }
    public boolean equals(MSize size){
    	if(size != null){
    		return equals(size.width,size.height);
    	} else {
    		return false;
    	}
    }
    public void copy(MSize size){
        if(size != null){
            width = size.width;
            height = size.height;
        }
    }
	@Override
	public String toString() {
		return "MSize [width=" + width + ", height=" + height + "]";
	}
    
}
