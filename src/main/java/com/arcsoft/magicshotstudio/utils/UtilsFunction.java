/*
 * Static helpers for an image-picking workflow: they thin out and order lists of file paths,
 * resolve shared content URIs to file paths, and build unique dated output names for saved JPEGs.
 * They also launch a JPEG share intent, read image dimensions and render numbers in Arabic-Indic
 * digits. quickSortArrayList sorts through quickSort, quickSortEx and getMiddle, which rank paths
 * with compareTwoString. exchange reverses a list through swap. The methods keep no state between
 * calls.
 */
package com.arcsoft.magicshotstudio.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class UtilsFunction {

    // 从某个ArrayList中根据要取的个数得到新的ArrayList，算法直接从头尾加（下标取头尾），中间的按照下标比例等间距取
    public static ArrayList<String> extractArrayList(ArrayList<String> pArrayList, int nExtractNum) {

        // A null list or a count of zero gives null instead of an empty list.
        if ((pArrayList == null) || (nExtractNum == 0))
            return null;

        ArrayList<String> pTempArrayList = null;

        int nFileLength = pArrayList.size();

        // When the list is not longer than the count, the same list object is returned, not a
        // copy.
        if (nExtractNum >= nFileLength)
            return pArrayList;

        pTempArrayList = new ArrayList<String>(nExtractNum);

        // 只取一个
        if (1 == nExtractNum) {
            // 要取的个数小于数组总长度
            int nIndex = randomIntDataFromArray(nFileLength);
            // Index comes from Math.random scaled by the size, so it lies in 0..size-1.
            pTempArrayList.add(pArrayList.get(nIndex));
        }
        // 要取两个或以上
        // 只取头尾
        else if (2 == nExtractNum) {
            pTempArrayList.add(0, pArrayList.get(0));
            pTempArrayList.add(nExtractNum - 1, pArrayList.get(nFileLength - 1));
        }
        // 大于两个
        // 头尾加，中间等间距取，余数分摊到前面的间隔
        else {
            // 计算新数组与旧数组长度的比例
            int nGap = (int)(Math.floor(nFileLength / (nExtractNum - 1)));

            // Middle picks step by nGap = size / (count - 1) in integer division. For size 11 and
            // count 4 the gap is 3 and the remainder is 2, so i=1 gets 3+1=4, i=2 gets 7, and the
            // last pick is 10, giving indices 0, 4, 7, 10.
            int nIndexChoosed = 0;
            for (int i = 0; i < nExtractNum; i++) {
                if (i == 0) {
                    pTempArrayList.add(0, pArrayList.get(0));
                }
                else if (nExtractNum - 1 == i) {
                    pTempArrayList.add(nExtractNum - 1, pArrayList.get(nFileLength - 1));
                }
                else {
                    nIndexChoosed += nGap;
                    // The test starts at i=1, so with remainder r only the first r-1 middle steps
                    // get the extra one.
                    if (i < (nFileLength % (nExtractNum - 1))) {
                        nIndexChoosed += 1;
                    }

                    pTempArrayList.add(i, pArrayList.get(nIndexChoosed));
                }
            }
        }

        return pTempArrayList;
    }

    public static void shareVia(final Activity activity, Uri uri) {
        if (uri != null) {
            Intent shareIntent = new Intent(Intent.ACTION_ATTACH_DATA);
            // setAction replaces the action passed to the constructor, so the intent is sent as
            // ACTION_SEND.
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("image/jpeg");
            // Lets the receiving app read the content URI without holding its own permission.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(shareIntent);
        }
    }

    public static int randomIntDataFromArray(int nLength) {

        return (int) (Math.random() * (double) nLength);
    }

    public static void quickSortArrayList(ArrayList<String> pArrayList) {
        if (pArrayList == null)
            return;

        int nLength = pArrayList.size();
        // Sorts a copy in an array, then writes it back, so the caller's list is reordered in
        // place.
        String[] pStrings = new String[nLength];

        for (int i = 0; i < nLength; i++) {
            pStrings[i] = pArrayList.get(i);
        }

        quickSort(pStrings);

        for (int i = 0; i < nLength; i++) {
            pArrayList.set(i, pStrings[i]);
        }

    }

    public static void quickSort(String[] pStrings) {

        if ((pStrings == null) || (pStrings.length <= 0))
            return;

        quickSortEx(pStrings, 0, pStrings.length - 1);
    }

    public static void quickSortEx(String list[], int low, int high) {
        int middle;
        if (low < high) {
            // getMiddle leaves the pivot at its final index; the two sides are then sorted
            // separately.
            middle = getMiddle(list, low, high);
            quickSortEx(list, low, middle - 1);
            quickSortEx(list, middle + 1, high);
        }
    }

    public static int getMiddle(String list[], int low, int high) {
        // The first element is the pivot; its slot becomes a hole that the two scans fill
        // alternately from the right and the left.
        String tmp = list[low];
        while (low < high) {
            // Items equal to the pivot are passed over here, so equal items cannot stall both ends.
            while (low < high && compareTwoString(list[high], tmp) >= 0) {
                high--;
            }
            list[low] = list[high];
            while (low < high && compareTwoString(list[low], tmp) < 0) {
                low++;
            }
            list[high] = list[low];
        }
        // low equals high here, the last hole, where the saved pivot belongs.
        list[low] = tmp;
        return low;
    }

    // string由文件夹和文件名组成，如果文件夹和文件名长度和相等的话，比较字符，否则不用比较字符，长的大
    public static int compareTwoString(final String str1, final String str2) {
        int nResult = 0;
        // Length decides first: "d/9.jpg" sorts before "d/10.jpg" because it is shorter, giving
        // numeric order for names that share a prefix. Both strings must be non-null.
        if (str1.length() > str2.length()) {
            nResult = 1;
        } else if (str1.length() < str2.length()) {
            nResult = -1;
        } else {
            nResult = str1.compareTo(str2);
        }
        return nResult;
    }

    public static ArrayList<String> uriListToStringList(Context context, ArrayList<Uri> arrayList) {
        ArrayList<String> strArrayList = new ArrayList<String>();
        // The output has one entry per URI, in the same order; an entry is null when no path was
        // found.
        for (int i = 0; i < arrayList.size(); i++) {
            strArrayList.add(getRealPathFromURI(context, arrayList.get(i)));
        }
        return strArrayList;
    }

    // 由通过系统的分享得到的分享文件的uri得到，文件存在的路径
    public static String getRealPathFromURI(Context context, Uri contentUri) {

        if (contentUri == null)
            return null;

        String mJpgPathString = null;

        // Queries every column and reads only the first row.
        Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return null;
        }
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        cursor.moveToFirst();

        int columncount = cursor.getColumnCount();

        for (int m = 0; m < columncount; m++) {
            // Returns null when the cursor has no "_data" column.
            if (cursor.getColumnName(m).equals("_data")) {
                mJpgPathString = cursor.getString(m);
                break;
            }
        }
        // 关闭cursor，防止内存泄漏
        cursor.close();
        return mJpgPathString;
    }

    public static int[] getBitmapWH(String path) {

        int[] nWH = new int[2];

        BitmapFactory.Options opts = new BitmapFactory.Options();

        if (opts != null) {
            // Only the image header is read, so no pixels are allocated; if decoding fails
            // BitmapFactory reports -1 for both sizes.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);

            nWH[0] = opts.outWidth;
            nWH[1] = opts.outHeight;
        }

        return nWH;
    }

    /**
     * 这个算法利用了list方法的get方法和set方法针对某一列表进行逆置。
     * @param array 需要逆置的列表
     */
    public static void exchange(ArrayList<String> array){
        // size/2 swaps mirror the list; for size 5 the pairs are (0,4) and (1,3), and the middle
        // item stays.
        int x = array.size()/2;
        for(int i = 0; i < x; i++){
            swap(array, i, array.size()-i-1);
        }
    }

    /**
     * 这个方法是exchange方法的补充，exchange利用该方法交换两个元素
     * @param array 需要逆置的列表
     * @param x 要交换的第一个下标
     * @param y 要交换的第二个下标
     */
    public static void swap(ArrayList<String> array, int x, int y){
        String tmp = array.get(x);
        array.set(x, array.get(y));
        array.set(y, tmp);

    }

    public static String getSavePath(String originalStringPath , String type) {

        // The directory part is kept up to and including the last '/'; with no '/' the result is
        // the bare file name.
        int endindex = originalStringPath.lastIndexOf("/");
        SimpleDateFormat datedayFormat = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat datemillFormat = new SimpleDateFormat("HHmmss");
        String fileName = datedayFormat.format(new Date()) + "_" + datemillFormat.format(new Date()) + "_"+ type + ".jpg";
        String dstPath = originalStringPath.substring(0, endindex + 1) + fileName;
        File f = new File(dstPath);
        int i = 0;
        // Each pass tests the path built in the pass before, so the loop ends on the first name
        // that does not exist: base name, then _0, _1 and so on.
        while (f.isFile() || f.exists()) {
            f = new File(dstPath);
            if (f.exists()) {
                // The clock is read again here, so a suffixed name can carry a later second than
                // the first try.
                fileName = datedayFormat.format(new Date()) + "_" + datemillFormat.format(new Date()) + "_"+ type + "_" + i + ".jpg";
                dstPath = originalStringPath.substring(0, endindex + 1) + fileName;
            }
            i++;
        }
        return dstPath;
    }

    public static boolean isTruePath(ArrayList<String> fileList) {

        boolean bResult = false;
        for (int i = 0; i < fileList.size(); i++) {
            String orgpath = fileList.get(i);
            if (orgpath == null)
                return bResult;

            File tempFile = new File(orgpath);
            if (!tempFile.exists())
                return bResult;

        }

        // Reached only if every entry is non-null and exists; an empty list also gives true.
        bResult = true;

        return bResult;
    }

    // 判断系统是否阿拉伯语系
    public static boolean IsArabic() {
        String strLanguage = Locale.getDefault().getLanguage();
        // Checks only the language code of the default locale.
        return strLanguage.endsWith("ar");
    }


    public static String EnglishNumeberToArabic(int iNumber) {

        int iArabicZeroUnicode = 1632;

        String strNumber = Integer.toString(iNumber);

        // 不是阿拉伯语系，不需要转化
        if (IsArabic() == false) {
            System.out.println("is not arabic : " + strNumber);
            // Outside an Arabic locale the caller gets null, not the Western digits.
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < strNumber.length(); i++) {
            // Shifts each char by its offset from '0' (48) onto U+0660; 25 becomes chars 1634 and
            // 1637.
            sb.append((char) ((int) strNumber.charAt(i) - 48 + iArabicZeroUnicode));
        }
        System.out.println("Number in English : " + strNumber);
        System.out.println("Number In Arabic : " + sb.toString());
        return sb.toString();
    }
}
