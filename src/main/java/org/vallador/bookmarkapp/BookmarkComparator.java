package org.vallador.bookmarkapp;

import java.util.Comparator;
import java.util.Locale;

/**
 * Orders bookmarks by one field chosen with setSortKind; kinds 0, 2 and 8 ascend on created,
 * title and seq, and 1 and 3 descend, while rank and visit count descend on 4 and 6 and ascend
 * on 5 and 7.
 */
public class BookmarkComparator implements Comparator<Bookmark> {

	private int sortKind = DbAdapter.SORT_KIND_SEQ;
	
	
	
	@Override
	public int compare(Bookmark info1, Bookmark info2) {
		
		int ret = 0;
		
		// A null on either side compares as equal, so nulls keep their place instead of throwing.
		if (info1 == null || info2 == null) {
			return ret;
		}
		
		if (sortKind == DbAdapter.SORT_KIND_SEQ) {
			ret = compare(info1.getSeq(), info2.getSeq(), true);
		} else if (sortKind == DbAdapter.SORT_KIND_TITLE) {
			ret = compare(info1.getTitle(), info2.getTitle(), true);
		} else if (sortKind == DbAdapter.SORT_KIND_TITLE_REV) {
			ret = compare(info1.getTitle(), info2.getTitle(), false);
		} else if (sortKind == DbAdapter.SORT_KIND_CREATE_DATE) {
			ret = compare(info1.getCreated(), info2.getCreated(), true);
		} else if (sortKind == DbAdapter.SORT_KIND_CREATE_DATE_REV) {
			ret = compare(info1.getCreated(), info2.getCreated(), false);
		} else if (sortKind == DbAdapter.SORT_KIND_RANK) {
			ret = compare(info1.getRank(), info2.getRank(), false);
		} else if (sortKind == DbAdapter.SORT_KIND_RANK_REV) {
			ret = compare(info1.getRank(), info2.getRank(), true);
		} else if (sortKind == DbAdapter.SORT_KIND_VISITNUM) {
			ret = compare(info1.getVisitNum(), info2.getVisitNum(), false);
		} else if (sortKind == DbAdapter.SORT_KIND_VISITNUM_REV) {
			// Any sortKind outside 0 to 8 leaves ret at 0, so every pair ties and the order is
			// left as it was.
			ret = compare(info1.getVisitNum(), info2.getVisitNum(), true);
		}
		
		return ret;
	}

	
	/**
	 * 文字列の比較
	 * @param str1
	 * @param str2
	 * @param isAsc
	 * @return
	 */
	private int compare(String str1, String str2, boolean isAsc) {
		
        int ret = 0;
        
        if (str1 == null || str2 == null) {
            return ret;
        }
        
        // Upper-casing with a fixed locale makes the order ignore case and stay the same whatever
        // the device language.
        String value1 = str1.toUpperCase(Locale.ENGLISH);
        String value2 = str2.toUpperCase(Locale.ENGLISH);

        ret = value1.compareTo(value2);
        if (isAsc == false) {
        	ret = ret * -1;
        }
        
        return ret;
	}
	
	
	/**
	 * 数値の比較
	 * @param num1
	 * @param num2
	 * @param isAsc
	 * @return
	 */
	private int compare(long num1, long num2, boolean isAsc) {
		
        int ret = Long.valueOf(num1).compareTo(num2);
        if (isAsc == false) {
        	// Negating is safe here because compareTo on Long returns only -1, 0 or 1.
        	ret = ret * -1;
        }
        
        return ret;
	}


	
	
	public void setSortKind(int sortKindBookmark) {
		sortKind = sortKindBookmark;
	}
	
	

}
