/*
 * Holds a widget identifier and a direction; the one-argument constructor sets the direction to 1.
 */
package com.handmark.mpp.Fierce;

public class myWidget
{
	protected int mWidgetID;
	protected int mDirection;
   
    public myWidget(int widgetid,int direction)
    {
		mWidgetID = widgetid;
		mDirection = direction;
    }
    
   public myWidget(int widgetid)
    {
    	mWidgetID = widgetid;
    	mDirection = 1;
    }

}
