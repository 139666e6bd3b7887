package utils.javafx;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

import javafx.scene.control.TreeItem;

/**
 * Iterator able to traverse an instance of TreeView either depth-first (preorder) or top-down level by level.<br/>
 * The depth-first traversal is the non-recursive version of the standard preorder tree traversal.
 */

public final class TreeIterator<TT> implements Iterator<TreeItem<TT>> {

    // The TreeIterator is never directly used to iterate. Instead it become a wrapper for a TreeIteratorImpl.
    private TreeIteratorImpl<TT> treeIterator;

    /**
     * Create a TreeIteratorImpl, which traverses the TreeView depth-first by default.
     * @param root The input TreeItem to traverse a TreeView
     */
    public TreeIterator(TreeItem<TT> root) {
        // By default use StackTreeIterator
        treeIterator = new StackTreeIterator<>(root);
    }

    /**
     * Creates a TreeIteratorImpl, choosing the traversal direction with the Boolean.
     * @param root The input TreeItem to traverse a TreeView
     * @param topDown Whether should traverse from root to descendants or not.
     */
    public TreeIterator(TreeItem<TT> root, boolean topDown) {
        // Items added to the tree after construction are seen only under parents not yet
        // returned by next().
        if(topDown) {
            // Top-down traversal use QueueTreeIterator, StackTreeIterator otherwise.
            treeIterator = new QueueTreeIterator<>(root);
        }
        else treeIterator = new StackTreeIterator<>(root);
    }

    // The iteratorImpl is wrapped directly.
    @Override
    public boolean hasNext() {
        return treeIterator.hasNext();
    }

    @Override
    public TreeItem<TT> next() {
        return treeIterator.next();
    }

    // The Iterator implementation is typed.
    private abstract class TreeIteratorImpl<T> implements Iterator<TreeItem<T>> {

        /**
         * The root argument is ignored here; each subclass seeds its own container from it.
         */
        public TreeIteratorImpl(TreeItem<T> root) { }

        @Override
        public abstract boolean hasNext();

        @Override
        public abstract TreeItem<T> next();
    }

    // StackTreeIterator traverses the TreeView depth-first (preorder)
    private class StackTreeIterator<T> extends TreeIteratorImpl<T> implements Iterator<TreeItem<T>> {

        private Stack<TreeItem<T>> stack = new Stack<>();

        // Starts with the root on the stack.
        public StackTreeIterator(TreeItem<T> root) {
            super(root);
            // A null root is pushed as is, so hasNext() is true and next() then fails calling
            // getChildren() on null.
            stack.push(root);
        }

        @Override
        public boolean hasNext() {
            return ! stack.isEmpty();
        }

        @Override
        public TreeItem<T> next() {
            // Throws EmptyStackException when called after hasNext() returned false.
            TreeItem<T> nextItem = stack.pop();
            // Children are pushed in list order, so the last child is popped first. For children
            // A, B, C the visit order is C subtree, B subtree, A subtree, which is preorder
            // mirrored left to right.
            nextItem.getChildren().forEach(stack::push);
            return nextItem;
        }

    }

    class QueueTreeIterator<T> extends TreeIteratorImpl<T> implements Iterator<TreeItem<T>> {

        // A Queue (1)-> TreeItem<String>_00 (2)-> TreeItem<String>_01 (3)-> TreeItem<String>_11 ... (n)
        private Queue<TreeItem<T>> queue = new LinkedList<>();

        public QueueTreeIterator(TreeItem<T> root) {
            super(root);
            // Level 0: Root
            queue.add(root);
        }

        @Override
        public boolean hasNext() {
            return ! queue.isEmpty();
        }

        @Override
        public TreeItem<T> next() {
            // Throws NoSuchElementException when the queue is empty.
            TreeItem<T> nextItem = queue.remove();
            // Children are queued behind the rest of their parent's level, so the levels come out
            // top to bottom.
            queue.addAll(nextItem.getChildren());
            return nextItem;
        }

    }
}
