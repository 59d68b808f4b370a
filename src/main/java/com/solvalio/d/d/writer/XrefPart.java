package com.solvalio.d.d.writer;

import com.solvalio.writer.parts.FilePart;

/**
 * A cross reference part of a linearized file: the first-page section or the main one.
 */
public abstract class XrefPart implements FilePart {
}
