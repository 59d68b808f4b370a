// Stand-in for the viewer host (not part of this library): a floating panel that the viewer puts
// on its window's layered pane; the overlay leaves the points over it to it.
package com.solvalio.viewer.layers;

import javax.swing.JPanel;

public class LayeredPanel extends JPanel {
}
