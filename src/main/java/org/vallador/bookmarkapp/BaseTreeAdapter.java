package org.vallador.bookmarkapp;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * ツリー表示用アダプタ
 * 
 * The list rows are the entries of a tree that can be seen: every top-level entry, and the
 * children of an entry whose ancestors are all expanded, in depth-first order. Subclasses write
 * getView and read the row's entry with getItem.
 */
public abstract class BaseTreeAdapter extends BaseAdapter {

	/**
	 * The invisible root, whose data is null and whose children are the top-level entries. Setting
	 * it to null empties the tree; the next add creates a new root.
	 */
	public TreeEntry rootEntry;

	/**
	 * トップレベルにエントリを追加する
	 * @param data エントリのデータ
	 * @return 追加したエントリ
	 */
	public TreeEntry add(Object data) {
		if (rootEntry == null) {
			rootEntry = new TreeEntry(null, null);
		}
		return rootEntry.add(data);
	}

	@Override
	public int getCount() {
		return getVisibleEntries().size();
	}

	@Override
	public Object getItem(int position) {
		return getVisibleEntries().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 表示中のエントリ一覧(深さ優先)
	 */
	private List<TreeEntry> getVisibleEntries() {
		List<TreeEntry> list = new ArrayList<TreeEntry>();
		if (rootEntry != null) {
			addVisibleChildren(list, rootEntry);
		}
		return list;
	}

	private void addVisibleChildren(List<TreeEntry> list, TreeEntry entry) {
		for (TreeEntry child : entry.children) {
			list.add(child);
			if (child.expanded) {
				addVisibleChildren(list, child);
			}
		}
	}

	/**
	 * ツリーのエントリ
	 */
	public class TreeEntry {
		private Object data;
		private TreeEntry parent;
		private List<TreeEntry> children = new ArrayList<TreeEntry>();
		private boolean expanded = false;

		private TreeEntry(TreeEntry parent, Object data) {
			this.parent = parent;
			this.data = data;
		}

		/**
		 * 子エントリを追加する
		 * @param data 子エントリのデータ
		 * @return 追加した子エントリ
		 */
		public TreeEntry add(Object data) {
			TreeEntry child = new TreeEntry(this, data);
			children.add(child);
			return child;
		}

		public Object getData() {
			return data;
		}

		/**
		 * A top-level entry's parent is the root entry, whose data is null; the root has none.
		 */
		public TreeEntry getParent() {
			return parent;
		}

		/**
		 * 階層の深さ(トップレベルが0)
		 */
		public int getDepth() {
			int depth = -1;
			for (TreeEntry entry = parent; entry != null; entry = entry.parent) {
				depth++;
			}
			return depth;
		}

		public boolean hasChild() {
			return !children.isEmpty();
		}

		public boolean isExpanded() {
			return expanded;
		}

		/**
		 * 子エントリを表示してリストを更新する
		 */
		public void expand() {
			expanded = true;
			notifyDataSetChanged();
		}

		/**
		 * 子エントリを隠してリストを更新する
		 */
		public void collapse() {
			expanded = false;
			notifyDataSetChanged();
		}
	}
}
