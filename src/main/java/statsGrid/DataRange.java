package statsGrid;

import com.elsano.qc.utils.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

//--------------------------------------------------------------------------------
//Class to manage a list of active ranges
//--------------------------------------------------------------------------------
public class DataRange
	{
	
	/**
	 * This is shared by every DataRange and is not synchronized, so uids are unique only while
	 * entries are built one at a time. It is bumped in the NodeEntry constructor.
	 */
	static long uniqId = 0;
	
	/**
	 * The list is wrapped in a synchronized list, but any iteration must still hold a lock. Every
	 * method that iterates here is declared synchronized on this DataRange.
	 */
	private List<NodeEntry> nodeList = Collections.synchronizedList(new ArrayList<NodeEntry>());
	
	//--------------------------------------------------------------------------------
	// Compare to order the node entry list
	//--------------------------------------------------------------------------------
	public class NodeEntryComparator implements Comparator<NodeEntry>
		{
		//--------------------------------------------------------------------------------
		// Compare two node entries
		//--------------------------------------------------------------------------------
		@Override
		public int compare(NodeEntry o1, NodeEntry o2)
			{
			// Orders by start record number first; ties are broken below so the order stays stable
			// when several ranges begin at the same record.
			int retVal = Long.compare(o1.rcd.getRangeStartRecordNumber(),
					o2.rcd.getRangeStartRecordNumber());
			if (retVal == 0)
				{
				// A default start row always sorts ahead of any other row that has the same start
				// record number.
				if (o1.rcd.isDefaultStart())
					{
					retVal = -1;
					}
				else if (o2.rcd.isDefaultStart())
					{
					retVal = 1;
					}
				else
					{
					// The sign is negated so a higher uid, meaning a later-created entry, sorts
					// first. For example, uids 3 and 7 with equal starts give 7 before 3.
					retVal = 0 - Long.compare(o1.thisUId, o2.thisUId); // note reversed, newer items are ordered before older items
					}
				}
			return retVal;
			}
		}

	//--------------------------------------------------------------------------------
	// Single entry in the list
	//--------------------------------------------------------------------------------
	public class NodeEntry
		{
		public long thisUId;
		public RegionCellData rcd;
		public long preservedStartRecNo;
		//--------------------------------------------------------------------------------
		// Constructor for a single list entry
		//--------------------------------------------------------------------------------
		public NodeEntry(RegionCellData rcd)
			{
			// The uid records creation order and is what NodeEntryComparator uses to break ties
			// between entries with equal starts.
			thisUId = uniqId++;
			this.rcd = rcd;
			// This is a snapshot of the start record number taken at construction. It goes stale
			// if the start later moves, until updateFromRCD is called.
			this.preservedStartRecNo = rcd.getRangeStartRecordNumber();
			}
		
		//--------------------------------------------------------------------------------
		// Refreshes the preserved start record number from the region cell
		//--------------------------------------------------------------------------------
		public void updateFromRCD()
			{
			preservedStartRecNo = rcd.getRangeStartRecordNumber();
			}
		
		

		}
	
	//--------------------------------------------------------------------------------
	// Construct an empty range list
	//--------------------------------------------------------------------------------
	public DataRange()
		{
		
		}
	
	//--------------------------------------------------------------------------------
	// Append a new range
	//--------------------------------------------------------------------------------
	public synchronized void add(RegionCellData rcd)
		{
		NodeEntry ne = new NodeEntry(rcd);
		
		nodeList.add(ne);
		}
	
	//--------------------------------------------------------------------------------
	// The start record number has changed, update the DataRange
	//--------------------------------------------------------------------------------
	private synchronized void doRecNoChanged(RegionCellData rcd, NodeEntry ne)
		{
		ne.updateFromRCD();
		}
	
	//--------------------------------------------------------------------------------
	// Remove a range
	//--------------------------------------------------------------------------------
	public synchronized void remove(RegionCellData rcd)
		{
		Iterator<NodeEntry> it = nodeList.iterator();
		NodeEntry neDelete = null;
		
		// find the entry that we are trying to delete..
		
		while (it.hasNext())
			{
			NodeEntry ne = it.next();
			// Only the first matching entry is removed, so if the same cell data was added twice,
			// one copy stays in the list.
			if (ne.rcd.equals(rcd))
				{
				neDelete = ne;
				break;
				}
			}
		
		// if we have something to delete then lets do it..
		
		if (neDelete != null)
			{
			nodeList.remove(neDelete);
			}
		}
	
	//--------------------------------------------------------------------------------
	//  Internal refresh hook, currently does nothing
	//--------------------------------------------------------------------------------
	private void refresh()
		{
		}
	
	//--------------------------------------------------------------------------------
	// returns true if this class is initialised
	//--------------------------------------------------------------------------------
	private boolean initialised = false;
	public boolean isInitialised()
		{
		return initialised;
		}

	//--------------------------------------------------------------------------------
	// sets the initialised flag
	//--------------------------------------------------------------------------------
	public void setInitialised(boolean initialised)
		{
		// A full refresh runs only on a false-to-true change of the flag. Setting true again, or
		// setting false, does nothing beyond storing the value.
		boolean fullrefresh = !this.initialised && initialised;
		
		this.initialised = initialised;
		
		if (fullrefresh)
			{
			fullRefresh();
			}
		}
	
	//--------------------------------------------------------------------------------
	// Sorts the nodes and recalculates the range end points
	//--------------------------------------------------------------------------------
	public synchronized void fullRefresh()
		{
		// The sort happens before any end points are set, because each end point is taken from the
		// start of the following entry.
		Collections.sort(nodeList, new NodeEntryComparator());
		
		// check for unique values
		
		int numNodes = nodeList.size();
		long startRecNos[] = new long[numNodes];
		for (int i = 0;i < numNodes;i++)
			{
			NodeEntry node = nodeList.get(i);
			startRecNos[i] = node.rcd.getRangeStartRecordNumber();
			}
		
		// When starts repeat, walking the list naively would give a range an end equal to its own
		// start. In that case the slower path below is used.
		boolean uniqueStartRecNos = Utilities.isAllValuesDistinct(startRecNos);
		if (uniqueStartRecNos)
			{
			fullRefresh_unique_start_numbers(nodeList);
			}
		else
			{
			fullRefresh_not_unique_start_numbers();
			}
		}
	
	//--------------------------------------------------------------------------------
	// The node numbers are unique so basic step can operate (i.e. no items share the same starting point)
	//--------------------------------------------------------------------------------
	private synchronized void fullRefresh_unique_start_numbers(List<NodeEntry> nodeEntries)
		{
		Iterator<NodeEntry> it = nodeEntries.iterator();
		if (!it.hasNext())
			{
			return;
			}
		
		// The first entry only becomes "previous". The last entry never gets an end assigned here,
		// so it keeps whatever end it already had.
		NodeEntry previous = it.next();
		NodeEntry current = null;
		
		while (it.hasNext())
			{
			current = it.next();
			long currentRegionStartRecordNumber = current.rcd.getRangeStartRecordNumber();
			// Each range ends where the next one starts. For example, starts 0, 100 and 250 give
			// ends 100 and 250.
			previous.rcd.setRangeEndRecordNumber(currentRegionStartRecordNumber);
			
			previous = current;
			}
		}
	
	//--------------------------------------------------------------------------------
	// This needs to resolve entries which share the same starting position
	//--------------------------------------------------------------------------------
	private synchronized void fullRefresh_not_unique_start_numbers()
		{
		// perform a pass to establish unique start positions and duplicate start positions...
		
		Set<Long> startRecNos = new HashSet<Long>();
		// This holds the first node seen for each start value, kept in sorted list order so that
		// the unique-start pass can chain them.
		List<NodeEntry> distinctNodes = new ArrayList<NodeEntry>();
		Map<NodeEntry,NodeEntry> notDistinctNodes = new HashMap<NodeEntry,NodeEntry>();
		
		// iterate through all of the nodes...
		
		for (int i = 0;i < nodeList.size();i++)
			{
			NodeEntry node = nodeList.get(i);
			long startRecNo = node.rcd.getRangeStartRecordNumber();
			if (startRecNos.contains(startRecNo))
				{
				// find whats equal to this..
				
				for (int j = 0;j < distinctNodes.size();j++)
					{
					NodeEntry distinctNode = distinctNodes.get(j);
					long distinctStartRecNo = distinctNode.rcd.getRangeStartRecordNumber();
					if (startRecNo == distinctStartRecNo)
						{
						// Each duplicate is mapped to the first node that has the same start, and
						// later copies that node's range.
						notDistinctNodes.put(node,distinctNode);
						break;
						}
					}
				}
			else
				{
				startRecNos.add(startRecNo);
				distinctNodes.add(node);
				}
			}
		
		// replicate the distinct code
				
		fullRefresh_unique_start_numbers(distinctNodes);
		
		// process all of the node entries that are not distinct...
		
		Iterator<Map.Entry<NodeEntry,NodeEntry>> it = notDistinctNodes.entrySet().iterator();
		while (it.hasNext())
			{
			Map.Entry<NodeEntry,NodeEntry> entry = it.next();
			NodeEntry node = entry.getKey();
			NodeEntry associatedNode = entry.getValue();

			// copy the starting values
			
			node.rcd.setRangeStartRecordNumber(associatedNode.rcd.getRangeStartRecordNumber());
			node.rcd.setRangeEndRecordNumber(associatedNode.rcd.getRangeEndRecordNumber());
			}	
			
		}
	

	public synchronized void invalidateNodes()
		{
		Iterator<NodeEntry> it = nodeList.iterator();
		while (it.hasNext())
			{
			NodeEntry ne = it.next();
			// Each node's range end is reset to -1, but the nodes stay in the list.
			ne.rcd.invalidate();
			}
		}
	
	public synchronized void clear()
		{
		nodeList.clear();
		}
	
	}
