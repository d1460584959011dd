/*
 * Keeps the markers of a Google Maps ItemizedOverlay in its own list, zooms in on double taps, and
 * shows a pop-up view above a tapped marker. The pop-up comes from an ItemOverlayCustomIcon set
 * with setCustomIconInfo; without one, a tap shows nothing extra. onTap(GeoPoint) records the
 * point that onTouchEvent zooms around. infoPopBalloon holds the pop-up currently added to the map
 * so the next tap can remove it first.
 */
package com.ralvivo.android.urlife.Trans;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.ralvivo.android.urlife.R;

import java.util.ArrayList;
import java.util.List;

public class ItemOverlay extends ItemizedOverlay<OverlayItem> {
	Context context;
	MapView mapView;
	MapController controller;
	/**
	 * These carry state between touch events: isDoubleTap is set by a quick second press and
	 * cleared only by the release that follows it.
	 */
	long lastPressTime;boolean isDoubleTap;
	View infoPopBalloon;
	boolean isPasteInfoPopBalloon;
	/**
	 * Backs createItem and size; items are only ever appended, through addOverlay.
	 */
	List<OverlayItem> list = new ArrayList<OverlayItem>();
	ItemOverlayCustomIcon customIcon;
	GeoPoint currentGeoPoint;
	Drawable defaultMarker;
	public ItemOverlay(Drawable defaultMarker,Context c,MapView mapView) {
		super(defaultMarker);
		this.defaultMarker = defaultMarker;
		this.context=c;
		this.mapView=mapView;
		controller = mapView.getController();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return list.get(i);
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override  
    public void draw(Canvas canvas, MapView mapView, boolean showShadow) {  
        super.draw(canvas, mapView, showShadow);  
    } 
	
	/**
	 * populate must follow each add, because ItemizedOverlay reads items through size and
	 * createItem only then. boundCenterBottom puts the marker's bottom center on the item's point.
	 */
	public void addOverlay(OverlayItem overlayItem) {
		list.add(overlayItem);
		Drawable marker = overlayItem.getMarker(0);
        if (marker != null) {  
            boundCenterBottom(marker);  
        }  
		populate();
	}

	public boolean onTap(GeoPoint geoPoint, MapView mapView) {
		currentGeoPoint = geoPoint;
		
		return super.onTap(geoPoint, mapView);
	}
	
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
    	int onAction = event.getAction();
			switch(onAction){
				// Two presses within 300 ms count as a double tap that zooms in on the tapped point
				case MotionEvent.ACTION_DOWN:
					long pressTime=System.currentTimeMillis();
					// lastPressTime moves on every press, so the 300 ms window is measured from the
					// previous press.
					if ((pressTime-lastPressTime)<300)
						isDoubleTap= true;
					lastPressTime=pressTime;
					
					break;
				case MotionEvent.ACTION_UP:
		        	if(isDoubleTap){
		        		MapController controller= mapView.getController();
		        		int level = mapView.getZoomLevel();
		                // At the top zoom level only a toast is shown, and isDoubleTap is still
		                // cleared.
		                if(level<mapView.getMaxZoomLevel()){
			                Projection pj=mapView.getProjection();
			                Point p = new Point();
			                pj.toPixels(currentGeoPoint, p);
			                controller.zoomInFixing(p.x, p.y);
		                }
		                else {
		                	Toast.makeText(context,context.getResources().getString(R.string.zoom_scale_max) , Toast.LENGTH_SHORT).show();
		                }
			            isDoubleTap= false;
		        	}
		            break;
				case MotionEvent.ACTION_MOVE:
					break;
			}
			return super.onTouchEvent(event, mapView);
    }
    
	public interface ItemOverlayCustomIcon{
		View customIconInfo(OverlayItem overlayItem);
	}
	
	@Override
	protected boolean onTap(int i) {
		OverlayItem overlayItem = list.get(i);
		showIconInfo(overlayItem);
		return super.onTap(i);
	}
	public void setCustomIconInfo(ItemOverlayCustomIcon customIcon) {
		this.customIcon = customIcon;
	}
	/**
	 * With no callback nothing happens. If the callback returns null, a balloon already shown is
	 * still removed and nothing takes its place.
	 */
	public void showIconInfo(OverlayItem overlayItem){
		if(customIcon!=null){
			if(isPasteInfoPopBalloon){
				mapView.removeView(infoPopBalloon);
			}
			infoPopBalloon=customIcon.customIconInfo(overlayItem);
			if(infoPopBalloon!=null){
				GeoPoint gp = overlayItem.getPoint();
				Projection pj = mapView.getProjection();
				Point p = new Point();
				pj.toPixels(gp, p);
				// For a point at pixel (200, 300), a 40-pixel marker and a 100-pixel-wide balloon,
				// this gives (150, 260), turned back into a GeoPoint for the layout params.
				int px = p.x - infoPopBalloon.getMeasuredWidth()/2;
		        // The item's own marker, else the default one. The balloon sits one marker height
		        // above the point.
		        int py = p.y - (overlayItem.getMarker(0) != null ? overlayItem.getMarker(0) : defaultMarker).getIntrinsicHeight();
		        GeoPoint point = pj.fromPixels(px, py);
		        mapView.addView(infoPopBalloon, new MapView.LayoutParams(
		                MapView.LayoutParams.WRAP_CONTENT,
		                MapView.LayoutParams.WRAP_CONTENT,
		                point, MapView.LayoutParams.BOTTOM_CENTER)
		                );         
				isPasteInfoPopBalloon = true;
				// The map then animates to a point 30 pixels higher, (150, 230) in that example.
				py=py-30;
				point = pj.fromPixels(px, py);
				Log.d("px,py", px+","+py);
				controller.animateTo(point);
			}
		}
	}
	
}
