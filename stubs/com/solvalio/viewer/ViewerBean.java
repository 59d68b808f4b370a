// Stand-in for the viewer host (not part of this library): the viewer that shows a document,
// which the JavaScript engine is given. No member of it is called.
package com.solvalio.viewer;

public class ViewerBean {
}
