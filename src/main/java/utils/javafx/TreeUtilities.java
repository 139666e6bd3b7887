/*
 * Static helpers for JavaFX TreeView and ControlsFX CheckTreeView trees: expanding and collapsing,
 * counting items, reading and setting check state, sorting, and finding items by value. Most
 * methods walk the whole tree from its root with TreeIterator, depth-first by default, and many
 * cast each visited item to CheckBoxTreeItem, so they need every item, root included, to be one or
 * they throw ClassCastException. Several methods assume a three-level shape: a root, group items
 * under it, and leaf channel items under each group. The class keeps no state, so the methods can
 * be called in any order.
 */
package utils.javafx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javafx.collections.ObservableList;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.controlsfx.control.CheckTreeView;

/**
 * Set of auxiliary methods useful for visual trees.
 * Valid for TreeView or CheckTreeView or both.
 */
public final class TreeUtilities {

    /**
     * Expand all nodes in the visual tree.
     * <p> Does not expand the root node and ignore the leaves.
     */
    public static void expandAllTreeNodes(TreeItem<?> root) {
        // The root is never passed to expandTreeView, so its own expanded state is left as it was;
        // each child subtree is expanded recursively.
        for(TreeItem<?> child : root.getChildren()) expandTreeView(child);
    }

    /**
     * Collapse all nodes in the visual Tree.
     * <p> Does not collapse the root node and ignore the leaves.
     */
    public static void collapseAllTreeNodes(TreeItem<?> root) {
        // As with expanding, the root keeps its state and only the subtrees under it are
        // collapsed.
        for(TreeItem<?> child : root.getChildren()) collapseTreeView(child);
    }

    /**
     * Recursion goes as deep as the tree, one call per level. A null item or a leaf stops it, so
     * leaves are never expanded.
     */
    private static void expandTreeView(TreeItem<?> item) {
        if(item != null && !item.isLeaf()) {
            if(!item.isExpanded()) item.setExpanded(true);
                // Children are visited even when this item was already expanded, so collapsed
                // items nested deeper are still opened.
                for(TreeItem<?> child : item.getChildren()) {
                    expandTreeView(child);
                }
        }
    }

    private static void collapseTreeView(TreeItem<?> item){

        if(item != null && !item.isLeaf() ) {
            // Collapsing does not stop the descent: every descendant is collapsed too, so
            // expanding this item again later shows its subtrees closed.
            if(item.isExpanded()) item.setExpanded(false);
            for(TreeItem<?> child: item.getChildren()) {
                collapseTreeView(child);
            }
        }
    }

    /**
     * Get all items of a tree
     */
    public static ArrayList<TreeItem<?>> allTreeNodes(TreeView<?> tree){
        ArrayList<TreeItem<?>> allNodes = new ArrayList<>();
        // The default constructor uses the stack traversal. Children are pushed in list order, so
        // the last child of each item is popped first. For a root with children A and B, where A
        // has child A1, the list is root, B, A, A1.
        TreeIterator<?> it = new TreeIterator<>(tree.getRoot());
        while (it.hasNext()) {
            TreeItem<?> node = it.next();
            allNodes.add(node);
        }
        return allNodes;
    }
    
    /**
     * Sort CheckTreeView.
     * <p> Throws ClassCastException, UnsupportedOperationException, IllegalArgumentException.
     */
    public static void sort(CheckTreeView<String> treeView, Comparator<TreeItem<String>> rootComparator, Comparator<TreeItem<String>> groupComparator) 
    		throws 
    		ClassCastException, 
            UnsupportedOperationException,
            IllegalArgumentException {
       
    	// The catch blocks rethrow each exception unchanged, so the caller sees the same
    	// exceptions it would see without the try.
    	try {
            TreeItem<String> root = treeView.getRoot();
            
            if(root == null) return;
            
            ObservableList<TreeItem<String>> rootChildren = root.getChildren();
            
            // Only two levels are sorted: each root child's own children with groupComparator,
            // then the root's children. Items deeper than that keep their order.
            for(TreeItem<String> rootChild : rootChildren) {
                ObservableList<TreeItem<String>> groupChildren = rootChild.getChildren();
                groupChildren.sort(groupComparator);
            }
            // This sort runs after the loop, so the list the for-each loop walks is not reordered
            // while the loop is still running.
            rootChildren.sort(rootComparator);
            
        }
        catch (ClassCastException exception) {
        	 throw exception;
		} catch (UnsupportedOperationException exception) {
			 throw exception;
		} catch (IllegalArgumentException exception) {
			throw exception;
		}
    }


    /**
     * Sort CheckTreeView.
     * <p> Throws ClassCastException, UnsupportedOperationException, IllegalArgumentException.
     */
    public static void sort(CheckTreeView<String> treeView, Comparator<TreeItem<String>> rootComparator, List<ChannelsTreeItem> channelsTreeItems) {

        TreeItem<String> root = treeView.getRoot();

        if(root == null) return;

        ObservableList<TreeItem<String>> rootChildren = root.getChildren();

        for(TreeItem<String> rootChild : rootChildren) {

            // A new comparator is built for each group from that group's value and
            // channelsTreeItems, so each group's channels can be ordered by different rules.
            String channelGroup = rootChild.getValue();
            // Sort the channels of this channel group
            Comparator<TreeItem<String>> groupComparator = new ChannelTreeChannelNameComparator(channelGroup, channelsTreeItems);

            ObservableList<TreeItem<String>> groupChildren = rootChild.getChildren();
            groupChildren.sort(groupComparator);
        }

        // As in the other sort, the root's children are reordered only after the loop over them
        // has finished.
        rootChildren.sort(rootComparator);
    }

    public static int numberNodes(TreeView<String> treeView) {
    	
	  	// Every item is counted, including the root and the groups. A root with 2 groups of 3
	  	// channels each gives 1 + 2 + 6 = 9.
	  	int numberNodes = 0;
	  	
	  	TreeIterator<String> it = new TreeIterator<>(treeView.getRoot());
	  	
	  	while(it.hasNext()) {
	  	    it.next();
	  	    numberNodes++;
	  	}
	  	
        return numberNodes;
    }

    public static int numberLeafNodes(TreeView<String> treeView) {

		int numberLeafNodes = 0;

		TreeIterator<String> it = new TreeIterator<>(treeView.getRoot());

		while(it.hasNext()) {
		    TreeItem<String> node = it.next();

		    // An item with no children is a leaf. In the 9-item example this gives 6, and a tree
		    // with only a root gives 1.
		    if(node.isLeaf()) {
		        numberLeafNodes++;
			 }
		}

		return numberLeafNodes;
    }
    
    public static int numberSelectedLeafNodes(CheckTreeView<String> checkTreeView) {
    	
	  	int numberOfSelectedLeafNodes = 0;
	  	
	  	TreeIterator<String> ti = new TreeIterator<>(checkTreeView.getRoot());
	  	
	  	while(ti.hasNext()) {
	
	  	    CheckBoxTreeItem<String> checkBoxTreeItem = (CheckBoxTreeItem<String>) ti.next();
	  	    
	  	    // Only leaves are counted, so the check state of groups and of the root does not
	  	    // change the result. For example, 6 leaves with 4 of them checked gives 4.
	  	    if(checkBoxTreeItem.isLeaf()) {
	  	    	
	  	    	if(checkBoxTreeItem.isSelected()) numberOfSelectedLeafNodes++;
	  	    }
	  	}
    	
		return numberOfSelectedLeafNodes;
    }
    
    public static <T> boolean isRoot(TreeItem<T> treeItem){

        // Any item whose parent is null counts as a root, including an item that is not attached
        // to any tree.
        if(treeItem.getParent() == null) {
            return true;
        }

        return false;
    }

    public static boolean isEntireTreeSelected(CheckTreeView<String> checkTreeView) {
    	
	  	TreeIterator<String> ti = new TreeIterator<>(checkTreeView.getRoot());
	  	
	  	while(ti.hasNext()) {
	
	  	    CheckBoxTreeItem<String> checkBoxTreeItem = (CheckBoxTreeItem<String>) ti.next();
	  	    
	  	    // The first unchecked item, which can be the root, ends the walk with false.
	  	    if(!checkBoxTreeItem.isSelected()) return false;
	  	}
    	
		return true;
    }
    
    public static boolean isEntireTreeSelected(CheckTreeView<String> checkTreeView, boolean includingRoot) {

    	    // The cast makes the compiler pick the TreeView overload below, so this call does not
    	    // call itself.
    	    return isEntireTreeSelected((TreeView<String>) checkTreeView, includingRoot);
    }
    
    public static boolean isEntireTreeSelected(TreeView<String> checkTreeView, boolean includingRoot) {

	  	TreeIterator<String> ti = new TreeIterator<>(checkTreeView.getRoot());
	  	
	  	while(ti.hasNext()) {
	
	  	    CheckBoxTreeItem<String> checkBoxTreeItem = (CheckBoxTreeItem<String>) ti.next();
	  	    
	  	    boolean isRoot = false;
            if(checkBoxTreeItem.getParent() == null) isRoot=true;

            // The root is checked only when includingRoot is true. For example, if every group and
            // channel is checked but the root is not, the result is false with includingRoot true
            // and true with it false.
            if(isRoot){                // root node
                if(includingRoot){                      // if we are interested in results that include the root
                    if(! checkBoxTreeItem.isSelected()) return false;    // if the root is not selected then we return false
                }
            }
            else{
                if(! checkBoxTreeItem.isSelected()) return false;
            }
	  	}
    	
		return true;
    }

    
    
    public static <T> Queue<CheckBoxTreeItem<T>> allCheckedTreeNodes(TreeView<T> checkTreeView) {
    	
    	// The queue receives checked items in the depth-first order of the default iterator, with
    	// the root first if it is checked.
    	Queue<CheckBoxTreeItem<T>> allCheckedNodes = new ConcurrentLinkedQueue<>();
    	
	  	TreeIterator<T> it = new TreeIterator<> (checkTreeView.getRoot());
	  	
	  	while(it.hasNext()) {
	  	    CheckBoxTreeItem<T> node = (CheckBoxTreeItem<T>) it.next();
	  	    
	  	    if(node.isSelected()) allCheckedNodes.add(node);
	  	}
    	
		return allCheckedNodes;
    }
    
    
    public static <T> Queue<CheckBoxTreeItem<T>> allCheckedTreeNodes(CheckTreeView<T> checkTreeView) {
    	
    	// The body matches the TreeView overload; this one is chosen when the argument's static
    	// type is CheckTreeView.
    	Queue<CheckBoxTreeItem<T>> allCheckedNodes = new ConcurrentLinkedQueue<>();
    	
	  	TreeIterator<T> it = new TreeIterator<>(checkTreeView.getRoot());
	  	
	  	while(it.hasNext()) {
	  	    CheckBoxTreeItem<T> node = (CheckBoxTreeItem<T>) it.next();
	
	  	    if(node.isSelected()) allCheckedNodes.add(node);
	  	}
    	
		return allCheckedNodes;
    }
    
    public static <T> Queue<CheckBoxTreeItem<T>> allCheckedTreeNodes(CheckTreeView<T> checkTreeView, boolean topDown) {
    	
    	// With topDown false this gives the same result as the two-argument overload.
    	Queue<CheckBoxTreeItem<T>> allCheckedNodes = new ConcurrentLinkedQueue<>();
    	
	  	// With topDown true the checked items are queued level by level, from the root down.
	  	TreeIterator<T> it = new TreeIterator<>(checkTreeView.getRoot(), topDown);
	  	
	  	while(it.hasNext()) {
	  	    CheckBoxTreeItem<T> node = (CheckBoxTreeItem<T>) it.next();
	  	    
	  	    if(node.isSelected()) allCheckedNodes.add(node);
	  	}
    	
		return allCheckedNodes;
    }
    
    public static <T> void checkAll(TreeView<T> checkTreeView) {
    	
	  	TreeIterator<T> it = new TreeIterator<>(checkTreeView.getRoot());
	  	
	  	while (it.hasNext()) {
	  	    CheckBoxTreeItem<T> node = (CheckBoxTreeItem<T>) it.next();
	  	    
	  	    // Every item is visited, root included, and only items not yet checked are set.
	  	    if(!node.isSelected()) node.setSelected(true);
	  	}
    }
    
    public static <T> boolean isAllChildrenSelected(TreeItem<T> treeItem){
    	
    	ObservableList<TreeItem<T>> childNodes = treeItem.getChildren();
    	
    	// Only direct children are examined. An item with no children gives true.
    	for(TreeItem<T> childNode : childNodes) {
    		
    	    CheckBoxTreeItem<T> node = (CheckBoxTreeItem<T>) childNode;
    	    
    	    if(!node.isSelected()) return false;
    	}
    	
		return true;
    }
    
    public static <T> boolean isAllChildrenDeSelected(TreeItem<T> treeItem) {
	  	ObservableList<TreeItem<T>> childNodes = treeItem.getChildren();
	  	
	  	// Like isAllChildrenSelected, an item with no children gives true, so a childless item
	  	// counts as both all-selected and all-deselected.
	  	for (TreeItem<T> childNode : childNodes) {
	  	    CheckBoxTreeItem<T> node = (CheckBoxTreeItem<T>) childNode;
	  	    
	  	    if(node.isSelected()) return false;
	  	}
    	
		return true;
    }
    
    /**
     * Select all nodes (allCheckedTreeNodes) in visual Tree.
     */
    public static <T> void selectAllNodes(CheckTreeView<T> checkTreeView, boolean includeRoot) {
    	
    	TreeIterator<T> it = new TreeIterator<>(checkTreeView.getRoot());
    	
	  	while (it.hasNext()) {
	  	    // Each visited item, the root included, is cast, so a non-CheckBoxTreeItem anywhere
	  	    // throws ClassCastException.
	  	    CheckBoxTreeItem<T> node = (CheckBoxTreeItem<T>) it.next();
	  	    CheckBoxTreeItem<T> nodeParent = (CheckBoxTreeItem<T>) node.getParent();
	  	    
	  	    if(nodeParent == null && includeRoot == true) {    		
	  	    	node.setSelected(true);
	  	    } 
	  	    else  {
	  	    	node.setSelected(true);
	  	    }
	  	}
    }
    
    /**
     * Deselect all nodes (allCheckedTreeNodes) in visual Tree.
     */
    public static <T> void deselectAllNodes(CheckTreeView<T> checkTreeView, boolean includeRoot) {
    	    	
    	TreeIterator<T> it = new TreeIterator<>(checkTreeView.getRoot());
    	
	  	while (it.hasNext()) {
	  	    // The walk covers the whole tree from the root in depth-first order.
	  	    CheckBoxTreeItem<T> node = (CheckBoxTreeItem<T>) it.next();
	  	    CheckBoxTreeItem<T> nodeParent = (CheckBoxTreeItem<T>) node.getParent();
	  	    
	  	    if(nodeParent == null && includeRoot == true) {    		
	  	    	node.setSelected(false);
	  	    } 
	  	    else  {
	  	    	node.setSelected(false);
	  	    }
	  	}
    }
    
    public static boolean isTreeNode(CheckTreeView<String> checkTreeView, String itemValue, String itemParentValue) {
    	
	  	TreeIterator<String> it = new TreeIterator<>(checkTreeView.getRoot());
	  	
	  	while(it.hasNext()) {
	  	    CheckBoxTreeItem<String> node = (CheckBoxTreeItem<String>) it.next();
	  	    CheckBoxTreeItem<String> nodeParent = (CheckBoxTreeItem<String>) node.getParent();

	  	    // Values are compared ignoring case. For example, a root valued "All" matches
	  	    // itemValue "all" whatever itemParentValue is; any other item needs both its own value
	  	    // and its parent's value to match.
	  	    if(nodeParent == null) {    		
	  	    	// The root has no parent, so only its value is compared
	  	    	if(node.getValue().equalsIgnoreCase(itemValue)) return true;
	  	    } 
	  	    else  {
	  	    	if(node.getValue().equalsIgnoreCase(itemValue) 
	  	    			&& nodeParent.getValue().equalsIgnoreCase(itemParentValue))	return true;
	  	    }
	  	}
	  	
	    return false;
    }

    public static <T> boolean isInTree(CheckTreeView<String> checkTreeView, String itemValue) {

        // The search goes through every level, root included, and stops at the first value equal
        // to itemValue ignoring case.
        TreeIterator<String> it = new TreeIterator<>(checkTreeView.getRoot());

        while(it.hasNext()) {
            CheckBoxTreeItem<String> node = (CheckBoxTreeItem<String>) it.next();

            if (node.getValue().equalsIgnoreCase(itemValue)) return true;
        }

        return false;
    }
    
    /**
     * Consistent with {@link #isRoot(TreeItem)}
     */
    public static  <T> boolean isRoot(CheckBoxTreeItem<T> treeItem){
        
    	// Like the TreeItem overload, this is chosen for CheckBoxTreeItem arguments and tests only
    	// for a null parent.
    	if(treeItem.getParent() == null) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Check if group node.<br/>  
     * All tree -> Group node -> Leaf nodes (Channels)
     */
    public static boolean isGroup(CheckBoxTreeItem<String> treeItem){

        // Any item that is neither the root nor a leaf counts as a group. A group with no channels
        // is a leaf, so isChannel returns true for it and this method returns false.
        if(isRoot(treeItem)) return false;
        
        if(isChannel(treeItem)) return false;
        
        return true;
    }
    
    public static boolean isChannel(CheckBoxTreeItem<String> treeItem){

        // Leaf status alone decides this, so an empty group, or a root with no children, also
        // counts as a channel.
        if(treeItem.isLeaf()) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Get the TreeItem of a group.
     */
    public static CheckBoxTreeItem<String> treeItem(CheckTreeView<String> tree, String group){

        // Unlike isInTree, the match is case-sensitive. The first group found in traversal order
        // is returned, or null if no group matches.
        TreeIterator<String> ti = new TreeIterator<>(tree.getRoot());
        
        while(ti.hasNext()) {
        	
        	CheckBoxTreeItem<String> treeItem = (CheckBoxTreeItem<String>) ti.next();
        	
        	boolean isGroup = isGroup(treeItem);
        	
        	if(isGroup && treeItem.getValue().equals(group)) {
        		return treeItem;
        	}
        }
        
        return null;
    }
    
    /**
     * Get TreeItem of a channel.
     */
    public static CheckBoxTreeItem<String> treeItem(CheckTreeView<String> tree, String group, String channel){
    	
        TreeIterator<String> ti = new TreeIterator<>(tree.getRoot());
        
        while(ti.hasNext()) {
        	
        	CheckBoxTreeItem<String> treeItem = (CheckBoxTreeItem<String>) ti.next();
        	
        	boolean isChannel = isChannel(treeItem);
        	
        	if(isChannel){
        		
        		// The channel's parent value must equal the group exactly. The first matching pair
        		// in traversal order is returned, or null if none matches.
        		CheckBoxTreeItem<String> treeItemParent = (CheckBoxTreeItem<String>) treeItem.getParent();
        		
                if(treeItemParent.getValue().equals(group) 
                		&& treeItem.getValue().equals(channel)) {
                	return treeItem;
                }
            }
        }
        
        return null;
    }

}
