/*
 * Measures elapsed times for named stages and shows them in an overlay panel of text views added
 * to a caller's layout. A stage is timed by calling performanceRecord twice for the same tag,
 * first with isStart true and then with false. The first call parks the current elapsedRealtime in
 * the tag's field; the second replaces it with the difference and writes it to the matching text
 * view. Per-stage breakdowns arrive as int arrays through the two show methods. initShowTimeView
 * must run first, because every text view stays null until it inflates the panel.
 */
package com.arcsoft.magicshotstudio.utils;

import android.content.Context;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arcsoft.magicshotstudio.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class TimeRecord {
    private static final String  TAG = "ArcSoft_TimeRecord";
    /**
     * Folder prefix for the performance log; the file name is concatenated directly onto it, with
     * no separator added.
     */
    public  static final String  BEST_FACE_PERFORMANCE = APP_Constant.MAGICSHOT_PERFORMANCE_LOGPATH;
    
    /**
     * Each timing field holds a start timestamp in milliseconds between the start and stop calls
     * for its tag, and the elapsed milliseconds afterwards; mOther serves any tag without a field
     * of its own.
     */
    private long  mStartDismiss = 0;
    private long  mMergeFace = 0;
    private long  mSaveFile = 0;
    private long  mOther = 0;
    private long  mSelectTime = 0;
    private Context mContext= null;
    private LayoutInflater m_Factory = null;
    private LinearLayout m_MainView = null;
    private TextView  mSelectTimeTextView  = null;
    private TextView  mShowFaceNumberTextView  = null;
    private TextView  mProcessingTextView  = null;
    private TextView  mMergetimeTextView = null;
    private TextView  mSavetimeTextView  = null;

    private TextView  mSelectFrameInitMemory  = null;
    private TextView  mSelectFrameFaceDetect = null;
    private TextView  mSelectFrameAlgorithmInit = null;
    private TextView  mSelectFrameAlgorithmProcess  = null;
    private TextView  mSelectFrameAlgorithmUninit = null;
    
    private TextView  mPicBestInitMemory  = null;
    private TextView  mPicBestFD = null;
    private TextView  mPicBestProcess  = null;
    private TextView  mPicBestGetResultImages = null;
    private TextView  mPicBestGetResultInfo  = null;
    
    /**
     * FACE_NUM has no timer of its own: performanceRecord times it in mOther, and its view shows
     * the caller's text or a bare label.
     */
    public static enum TimeRecordEnum {
        APP_START_PROCESS_DISMISS,
        MERGE_FACE,
        SAVE_FILE,
        FACE_NUM,
        SELECT_TIME,
    }
    public TimeRecord(Context context) {
        mContext = context;
    }
    
    /**
     * Inflates the panel without a parent, caches its text views and pins the panel to the
     * bottom-left corner of the given layout at its natural size. Calling it twice adds a second
     * panel and repoints the fields to it.
     */
    public void initShowTimeView(RelativeLayout layout) {
        m_Factory = LayoutInflater.from(mContext);
        m_MainView = (LinearLayout)m_Factory.inflate(R.layout.bestface_test_performance, null);
        mSelectTimeTextView  = (TextView) m_MainView.findViewById(R.id.select_photo);
        mShowFaceNumberTextView  = (TextView) m_MainView.findViewById(R.id.text_view_face_number);
        mProcessingTextView  = (TextView) m_MainView.findViewById(R.id.processtime);
        mMergetimeTextView = (TextView) m_MainView.findViewById(R.id.mergetime);
        mSavetimeTextView  = (TextView) m_MainView.findViewById(R.id.savetime);
        initSelectFrame();
        initBestFace();
        RelativeLayout.LayoutParams pm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        pm.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        pm.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            
        layout.addView(m_MainView, pm);
    }
    
    /**
     * Caller text wins when it is non-null. Otherwise a default line is built from the tag's
     * stored milliseconds, which performanceRecord calls only after a stop has stored the elapsed
     * value.
     */
    private void updateTimeView(TimeRecordEnum tag, CharSequence str) {
        switch (tag) {
        case FACE_NUM:
             if(str != null) {
                mShowFaceNumberTextView.setText(str);
            } else {
                mShowFaceNumberTextView.setText("person and face number:");
            }
            break;
        case APP_START_PROCESS_DISMISS:
            if(str != null) {
                mProcessingTextView.setText(str);
            } else {
                mProcessingTextView.setText("Total process time = "+ mStartDismiss +"ms");
            }
            break;
        case MERGE_FACE:
            if(str != null) {
                 mMergetimeTextView.setText(str);
             } else {
                 mMergetimeTextView.setText("merge time = "+ mMergeFace +"ms");
             }
            break;
        case SAVE_FILE:
            if(str != null) {
                mSavetimeTextView.setText(str);
            } else {
                mSavetimeTextView.setText("save time = "+mSaveFile+"ms");
            }
           break;
        case SELECT_TIME:
            if(str != null) {
                mSelectTimeTextView.setText(str);
            } else {
                mSelectTimeTextView.setText("select photo total cost time:"+mSelectTime+"ms");
            }
           break;
        default:
            break;
        }
    }
    
    /**
     * These getters return a raw start timestamp, not a duration, if read between a start and its
     * stop.
     */
    public long getStartDismissTime () {
        return mStartDismiss;
    }
    public long getMergeFaceTime () {
        return mMergeFace;
    }
    public long getSaveFileTime () {
        return mSaveFile;
    }
    public long getOtherTime () {
        return mOther;
    }
    
    /*
     * On start stores the current time for the tag; on stop stores the elapsed
     * time, updates the view and returns the value stored for the tag.
     */
    public long performanceRecord (final TimeRecordEnum tag, boolean isStart, CharSequence str) {
       // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so
       // durations stay valid if the device time is changed mid-stage.
       long time  = SystemClock.elapsedRealtime();
       switch (tag) {
       case APP_START_PROCESS_DISMISS:
          mStartDismiss = calculateTime(time, mStartDismiss, isStart);
          time = mStartDismiss;
           break;
       case MERGE_FACE:
           mMergeFace = calculateTime(time, mMergeFace, isStart);
           time = mMergeFace;
           break;
       case SAVE_FILE:
           mSaveFile = calculateTime(time, mSaveFile, isStart);
           time = mSaveFile;
           break;
       case SELECT_TIME:
           mSelectTime = calculateTime(time, mSelectTime,isStart);
           time = mSelectTime;
           break;   
       default:
           mOther = calculateTime(time, mOther, isStart);
           time = mOther;
           break;
       }
       // Only a stop updates the view; a start would otherwise display the raw timestamp.
       if(!isStart) {
           updateTimeView(tag, str);   
       }
       
       return time;
      
    }
    
    /**
     * Example: a start at clock 1000 stores 1000, and a stop at 1250 stores 1250 - 1000 = 250 ms.
     * A second stop, or one without a start, subtracts the stored duration or 0 from the clock
     * instead of a start time.
     */
    private long calculateTime(long time, long record, boolean isStart) {
        if (isStart) {
            record = time;
        } else {
            record = time - record;
        }
        return record;
    }
    
    /**
     * Looks up the five select-photo breakdown views; must run after m_MainView is inflated.
     */
    private void initSelectFrame(){
        mSelectFrameInitMemory = (TextView) m_MainView.findViewById(R.id.select_photo_init_memory);
        mSelectFrameFaceDetect = (TextView) m_MainView.findViewById(R.id.select_photo_face_detect);
        mSelectFrameAlgorithmInit = (TextView) m_MainView.findViewById(R.id.select_photo_algorithm_init);
        mSelectFrameAlgorithmProcess = (TextView) m_MainView.findViewById(R.id.select_photo_algorithm_process);
        mSelectFrameAlgorithmUninit = (TextView) m_MainView.findViewById(R.id.select_photo_algorithm_uninit);
    }
    
    /**
     * Reads indexes 0 to 4 in order: memory init, face detect, algorithm init, process and uninit.
     * A shorter array throws ArrayIndexOutOfBoundsException after the earlier lines are already
     * set.
     */
    public void  showSelectPerformance(int[] selectData){
        mSelectFrameInitMemory.setText("select photo init memory cost time:"+selectData[0]+"ms");
        mSelectFrameFaceDetect.setText("select photo face detect cost time:"+selectData[1]+"ms");
        mSelectFrameAlgorithmInit.setText("select photo algorithm init cost time:"+selectData[2]+"ms");
        mSelectFrameAlgorithmProcess.setText("select photo algorithm process cost time:"+selectData[3]+"ms");
        mSelectFrameAlgorithmUninit.setText("select photo algorithm uninit cost time:"+selectData[4]+"ms");
    }

    /**
     * Looks up the five PicBest breakdown views, likewise after inflation.
     */
    private void initBestFace(){
        mPicBestInitMemory = (TextView) m_MainView.findViewById(R.id.picbest_init_memory);
        mPicBestFD = (TextView) m_MainView.findViewById(R.id.picbest_fd);
        mPicBestProcess = (TextView) m_MainView.findViewById(R.id.picbest_process_frames);
        mPicBestGetResultImages = (TextView) m_MainView.findViewById(R.id.picbest_get_result_images);
        mPicBestGetResultInfo = (TextView) m_MainView.findViewById(R.id.picbest_get_result_info);
    }
    
    /**
     * Same five-slot layout as showSelectPerformance, in this order: memory init, face detect,
     * frame processing, result images and result info.
     */
    public void  showBestFacePerformance(int[] bestFaceData){
        mPicBestInitMemory.setText("PicBest init memory cost time:"+bestFaceData[0]+"ms");
        mPicBestFD.setText("PicBest face detect cost time:"+bestFaceData[1]+"ms");
        mPicBestProcess.setText("PicBest process frames cost time:"+bestFaceData[2]+"ms");
        mPicBestGetResultImages.setText("PicBest get result images cost time:"+bestFaceData[3]+"ms");
        mPicBestGetResultInfo.setText("PicBest get result info cost time:"+bestFaceData[4]+"ms");
    }
    /**
     * Makes the parent folders of filepath, not the file itself. Returns true only when it created
     * them, so false means a null path, folders already present or a failed mkdirs.
     */
    static boolean createFile(String filepath){    //注意文件夹的路径中"/"的正确性。
        if(filepath == null){
            return false;
        }
        File file=new File(filepath);
        String filePathStr = file.getParent();
        File filePath = new File(filePathStr);
        boolean bMkdirs = false;
        if (!filePath.exists()) { 
            bMkdirs =filePath.mkdirs(); 
        }
        return bMkdirs;
    }
    
    private void writeData(){  
        String formatstr="yyyyMMddkkmmss";
        String timeNow=DateFormat.format(formatstr, System.currentTimeMillis()).toString();  
        String bestFace = BEST_FACE_PERFORMANCE+"BestFace_Performance_"+timeNow+".txt";
        File f=new File(bestFace);
        createFile(bestFace);
        try {
            f.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileWriter fw = null;
        BufferedWriter bw = null;  
        
        try {  
            fw =  new FileWriter(bestFace);
            bw = new BufferedWriter(fw);    
            bw.write(mSelectFrameInitMemory.getText().toString());bw.newLine();
            bw.write(mSelectFrameFaceDetect.getText().toString());bw.newLine();
            bw.write(mSelectFrameAlgorithmInit.getText().toString());bw.newLine();
            bw.write(mSelectFrameAlgorithmProcess.getText().toString());bw.newLine();
            bw.write(mSelectFrameAlgorithmUninit.getText().toString());bw.newLine();
            
            bw.write(mPicBestInitMemory.getText().toString());bw.newLine();
            bw.write(mPicBestFD.getText().toString());bw.newLine();
            bw.write(mPicBestProcess.getText().toString());bw.newLine();
            bw.write(mPicBestGetResultImages.getText().toString());bw.newLine();
            bw.write(mPicBestGetResultInfo.getText().toString());bw.newLine();
            bw.flush();    
        } catch (IOException e) {    
            e.printStackTrace();  
        } finally {    
            try {    
                fw.close();  
                bw.close();  
            } catch (IOException e) {  
                e.printStackTrace();  
            }    
        }
    }
}
