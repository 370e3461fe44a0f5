// Stand-in for WebObjects 5's com.webobjects.appserver.WOActionResults: what an action hands back (a page or a response).
package com.webobjects.appserver;

public interface WOActionResults {
}
