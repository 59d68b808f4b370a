/*
 * Declares a two-point line annotation: start and end coordinates, head and tail ending styles set
 * by number or by name, and whether the line is drawn as an arrow or as a measured dimension.
 */
package com.solvalio.pdf.annotation;

/**
 * A line with two end points and line endings, which can be an arrow or a measured dimension.
 */
public interface Dimensionable {
	double getStartX();

	double getStartY();

	double getEndX();

	double getEndY();

	void setStartX(double x);

	void setStartY(double y);

	void setEndX(double x);

	void setEndY(double y);

	int getHeadStyle();

	void setHeadStyle(int style);

	int getTailStyle();

	void setTailStyle(int style);

	void setHeadName(String name);

	void setTailName(String name);

	boolean isArrow();

	boolean isDimension();
}
