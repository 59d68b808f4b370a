// Stand-in for the viewer host (not part of this library): the page view that the pdf.ui tools
// work on, with only the members the tools call. The real viewer is not rebuilt here.
package com.solvalio.viewer;

import com.solvalio.pdf.document.DocumentModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

public class ViewerPanel extends JPanel {
	private final DocumentModel documentModel;
	private final Dimension pageSize;
	private final JPanel view = new JPanel();
	private final JScrollPane scrollPane = new JScrollPane(view);
	private final ZoomBar zoomBar = new ZoomBar();
	private final Toolbar toolbar = new Toolbar();
	private double zoom;

	/**
	 * Shows one page of the given size (pixels at 100%) at 100%.
	 */
	public ViewerPanel(DocumentModel documentModel, Dimension pageSize) {
		super(new BorderLayout());
		this.documentModel = documentModel;
		this.pageSize = pageSize;
		add(scrollPane);
		setZoom(100);
		zoomBar.zoomCombo.setSelectedItem("100%");
		zoomBar.zoomCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				double z = Double.parseDouble(((String) zoomBar.zoomCombo.getSelectedItem()).replace("%", ""));
				setZoom(z);
			}
		});
	}

	public DocumentModel getDocumentModel() {
		return documentModel;
	}

	public JScrollPane getScrollPane() {
		return scrollPane;
	}

	/**
	 * The zoom in percent.
	 */
	public double getZoom() {
		return zoom;
	}

	private void setZoom(double zoom) {
		this.zoom = zoom;
		Dimension d = new Dimension((int) (pageSize.width * zoom / 100), (int) (pageSize.height * zoom / 100));
		view.setPreferredSize(d);
		scrollPane.getViewport().setViewSize(d);
	}

	/**
	 * Zooms so that the rectangle (view pixels) fills the visible area, and shows it.
	 */
	public void zoomToRect(Rectangle2D r) {
		Dimension extent = scrollPane.getViewport().getExtentSize();
		double f = Math.min(extent.width / r.getWidth(), extent.height / r.getHeight());
		setZoom(zoom * f);
		scrollPane.getViewport().setViewPosition(new Point((int) (r.getX() * f), (int) (r.getY() * f)));
	}

	public ZoomBar getZoomBar() {
		return zoomBar;
	}

	public Toolbar getToolbar() {
		return toolbar;
	}

	public static class ZoomBar {
		private final JComboBox<String> zoomCombo = new JComboBox<String>(new String[] {"400%", "200%", "150%", "100%", "75%", "50%", "25%"});

		/**
		 * The zoom levels, largest first.
		 */
		public JComboBox<String> getZoomCombo() {
			return zoomCombo;
		}
	}

	public static class Toolbar {
		private final ToolGroup toolGroup = new ToolGroup();

		public ToolGroup getToolGroup() {
			return toolGroup;
		}
	}

	public static class ToolGroup {
		private final JToggleButton zoomToolButton = new JToggleButton();

		public JToggleButton getZoomToolButton() {
			return zoomToolButton;
		}
	}
}
