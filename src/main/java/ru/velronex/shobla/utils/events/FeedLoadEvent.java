/*
 * Event pairing a URL with an integer load state, both fixed at construction.
 */
package ru.velronex.shobla.utils.events;

public class FeedLoadEvent {
	private String mUrl;
	private int mState;
	public FeedLoadEvent(String url, int state){
		mUrl = url;
		mState = state;
	}
	
	public final String getUrl(){
		return mUrl;
	}
	public final int getState(){
		return mState;
	}
}
