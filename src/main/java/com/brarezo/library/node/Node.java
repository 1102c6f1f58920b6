/*
 * Base of a drawable chain in which each node has at most one child. draw loads visible nodes on
 * demand and unloads hidden ones, so bitmaps follow visibility. load and unload pass down the
 * chain, and mLoaded stops them from repeating. An animation transforms the canvas and the
 * parent's paint alpha for the node and its child, and both are restored afterwards. All nodes
 * share one static Transformation and the parent's Paint.
 */
package com.brarezo.library.node;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.brarezo.library.ScreenSwitcher;

public abstract class Node
{
	protected final ScreenSwitcher mParent;
	
	protected boolean mVisible;
	protected final RectF mBounds;
	protected Animation mAnimation;
	
	protected boolean mLoaded;
	
	protected Node mChild;
	
	// shared transformation object for all nodes
	protected static Transformation sTransformation = new Transformation();
	
	// constructor
	public Node(ScreenSwitcher parent)
	{
		mParent = parent;
		mVisible = true;
		mBounds = new RectF();
				
		mLoaded = false;
		mAnimation = null;
	}
	
	// getters/setters
	public RectF getBounds() { return mBounds; }
	
	public boolean isVisible() { return mVisible; }	
	public void setVisible(boolean visible) { mVisible = visible; }
	
	public Animation getAnimation() { return mAnimation;  }
	public void setAnimation(Animation anim) { mAnimation = anim; }
	
	public Node getChild() { return mChild; }
	public void setChild(Node n) { mChild = n; }
	
	// overrideables
	public abstract void init(float x, float y, float scale);
	protected abstract void onLoad();
	protected abstract void onUnload();
	
	public final void load()
	{		
		// A hidden node is not loaded, and neither is its child, because recursion stops here.
		if(!mLoaded && mVisible)
		{
			mLoaded = true;
			onLoad();
			
			if(mChild != null)
				mChild.load();
		}
	}
	
	public final void unload()
	{		
		if(mLoaded)
		{
			mLoaded = false;
			onUnload();
			
			if(mChild != null)
				mChild.unload();
		}
	}		
	
	protected abstract void onDraw(Canvas cv);
	
	public final void draw(Canvas cv)
	{		
		final Node child = mChild;
		
		if(mVisible)
		{
			// The first visible draw decodes the resources, so loading happens on the draw path.
			load();
			if(mAnimation != null)
			{
				int sc = cv.save();
				sTransformation.clear();
				mAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), sTransformation);
				cv.concat(sTransformation.getMatrix());
				
				int alpha = mParent.mPaint.getAlpha();
				// Scales animation alpha from 0..1 to 0..255; for example, 0.5 gives
				// Math.round(127.5) = 128.
				mParent.mPaint.setAlpha(Math.round(sTransformation.getAlpha()*255f));
				
				onDraw(cv);
				
				// The child is drawn inside the saved state, so it inherits the matrix and alpha.
				if(child != null)
					child.draw(cv);
				
				cv.restoreToCount(sc);
				mParent.mPaint.setAlpha(alpha);					
			}
			else
			{			
				onDraw(cv);
							
				if(child != null)
					child.draw(cv);
			}
		}
		else
		{
			// Hiding a node frees its resources and its child's on the next draw.
			unload();
		}
	}
	
	public boolean hit(float x, float y)
	{
		// Tests the untransformed bounds and ignores any animation matrix.
		return mVisible && mBounds.contains(x,y); 
	}
}
