package com.syvitix.android;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.reflect.Method;

/**
 * An animation that calls target.methodName(float interpolatedTime) on each frame; the target
 * moves or redraws itself.
 */
public class MethodAnimation extends Animation {
	private Object target;
	private Method method;

	public MethodAnimation(Object target, String methodName, Object unused){
		this.target=target;
		try{
			method=target.getClass().getMethod(methodName, float.class);
			// The target may be a class that is not public (an anonymous class).
			method.setAccessible(true);
		}catch(Exception x){
			Log.w("vk", x);
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t){
		try{
			method.invoke(target, interpolatedTime);
		}catch(Exception x){
			Log.w("vk", x);
		}
	}
}
