/*
 * Base for layout elements that keep the LayoutContext they were created with and an integer level
 * that starts at 0. Its nested Builder hands a context, an initial column width or a LayoutSource
 * on to the node builder, and the Builder constructors that also take a parent record that parent
 * as the owner.
 */
package com.pelveno.layout;

import com.pelveno.layout.engine.tree.context.LayoutContext;
import com.pelveno.layout.engine.tree.context.LayoutSource;

public abstract class PageElement extends PageNode {
    private final LayoutContext context;
    private int level = 0;

    protected PageElement(LayoutContext context) {
        this( context, null );
    }

    protected PageElement(LayoutContext context, LayoutContext parent) {
        super( context );
        this.context = context;
    }

    /**
     * Positions the element by having the parent derive a context at offset x, y, then delegates
     * to the single-context constructor, so the stored context is the derived one rather than the
     * parent.
     */
    protected PageElement(LayoutContext parent, int x, int y) {
        this( parent.derive( x, y ) );
    }

    protected LayoutContext getContext() {
        return context;
    }

    public int getLevel() {
        return level;
    }

    protected void setLevel(int level) {
        this.level = level;
    }

    protected abstract static class Builder<T extends PageElement> extends PageNode.NodeBuilder<T> {
        /**
         * Null unless the Builder was made through one of the constructors that take a parent
         * context.
         */
        private LayoutContext owner;

        protected Builder(LayoutContext context) {
            super( context );
        }

        protected Builder(LayoutContext context, LayoutContext parent) {
            super( context );
            this.owner = parent;
        }

        protected Builder(int initColumnWidth) {
            super( initColumnWidth );
        }

        protected Builder(LayoutSource source) {
            super( source );
        }

        protected Builder(LayoutSource source, LayoutContext parent) {
            super( source );
            this.owner = parent;
        }

        protected LayoutContext getOwner() {
            return owner;
        }
    }
}
