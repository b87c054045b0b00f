/*
 * Shows the rows of the SCB table as a list of word and context pairs, and lets the user switch
 * the rows into check box mode and delete the checked words. onCreate first checks the session
 * through Util and, if it is not valid, returns to WelcomeActivity. Otherwise it wires the back
 * button and the title bar, then calls LoadSCBThread. That method shows a wait bar, reads the
 * table on a worker thread into dataList, and sends message 0 to MyHandler, which calls
 * loadScbAdapter on the main thread to drop the wait bar and bind the list. The options menu and
 * the title bar dialog both end in doMenuItem, and isCBMode is the shared flag that getView and
 * the menu title read.
 */
package com.weltelio.reading;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;

public class ScbActivity extends Activity implements MenuDialogListener{
    public static String TAG="ScbActivity";
    private LinearLayout layoutMain;
    SortedMap<Integer, String> wordsMap = null;
    private DisplayMetrics displayMetrics = null;    
    /**
     * True while rows show their check boxes. getView reads it for every row it builds, and
     * onPrepareOptionsMenu reads it to pick the toggle item's title.
     */
    public Boolean isCBMode=false;
    private Button btnBack;
    private ListView lvMain;
    private Context mContext=null;
    private View.OnClickListener titleClickHandler=null;
    /**
     * Created in onCreate on the main thread, so messages the loading thread sends are handled on
     * the main thread, where views may be touched.
     */
    private MyHandler mHandler=null;
    private List<SCBWord> dataList=null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // set the scb.xml as content view.
        setContentView(R.layout.scb);
        // When the session check fails, the activity finishes here and none of the views or fields
        // below are set up.
        if(!Util.getInstance().isSessionValid()){
            backToWelcomeActivity();
        }else{
            displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            mContext=this;
            
            btnBack=(Button)findViewById(R.id.btnBack);
            btnBack.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    returnToChapter();
                }
                
            });
            
            lvMain=(ListView)findViewById(R.id.listViewMain);
            titleClickHandler=new View.OnClickListener(){
                public void onClick(View v) {
                    // The activity is passed as the MenuDialogListener, whose onMenuClick feeds
                    // the same doMenuItem that the options menu uses.
                    ScbMenuDialog menuDialog=new ScbMenuDialog(ScbActivity.this,
                            R.style.MenuDialog,ScbActivity.this);
                    menuDialog.setCanceledOnTouchOutside(true);
                    menuDialog.getWindow().setGravity(Gravity.BOTTOM);
                    menuDialog.show();
                }
            };
            //set click event for the title bar
            TextView tvTitle=(TextView)findViewById(R.id.TitleID);
            tvTitle.setOnClickListener(titleClickHandler);
            // Must exist before LoadSCBThread starts, because the worker thread posts its done
            // message to it.
            mHandler=new MyHandler(this);
            
            layoutMain = (LinearLayout)this.findViewById(R.id.layoutMain);
            dataList=new LinkedList<SCBWord>();
            //add animation for the view
            LayoutAnimationController lac = getAnimationController();
            // The controller animates each child of layoutMain as the layout lays it out,
            // including the wait bar added later.
            layoutMain.setLayoutAnimation(lac);
            LoadSCBThread();
        }
    }
    
    /**
     * Each child fades in over 180 ms while sliding down from one own height above its place
     * during the first 60 ms. The delay of 0.5 is a fraction of the set's longest child duration,
     * 180 ms, so each next child starts about 90 ms after the one before, in normal order.
     */
    protected LayoutAnimationController getAnimationController() {
        int duration=180;
        AnimationSet set = new AnimationSet(true);
        
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(duration);
        set.addAnimation(animation);

        animation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );
        animation.setDuration(60);
        set.addAnimation(animation);

        LayoutAnimationController controller =  new LayoutAnimationController(set, 0.5f);
        controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
        return controller;
    }
    /**
     * load scb data by a thread
     */
    public void LoadSCBThread(){
        // The list is hidden and a wait bar tagged "waitbar" is added in its place; loadScbAdapter
        // finds the bar by that tag and removes it.
        lvMain.setVisibility(View.GONE);
        LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout waitbar=(LinearLayout)inflater.inflate(R.layout.waitbar,null);
        waitbar.setTag("waitbar");
        this.layoutMain.addView(waitbar);
        Thread loadDataThread=new Thread(new Runnable(){

            public void run() {
                Looper.prepare();
                try{
                    // A new list is built on each load, and the adapter created in loadScbAdapter
                    // wraps this new list.
                    dataList=new LinkedList<SCBWord>();
                    SQLiteDatabase db=Util.getInstance().getDatabase(mContext, Util.DBAccessType.Read);
                    // Rows come sorted ascending by eword; column 0 is the word and column 1 its
                    // context.
                    Cursor cursor = db.rawQuery("SELECT eword,cntxt FROM SCB ORDER BY eword ASC", null);
                    while (cursor.moveToNext()) {                    
                        dataList.add(new SCBWord(cursor.getString(0), cursor.getString(1)));
                    }
                    cursor.close();
                    db.close();
                    
                }catch(Exception e){
                    try{
                    Log.e(TAG,"load scb data exception: "+e.getMessage());
                    }catch(Exception e1){}
                }
                // What value 0 is the only one MyHandler acts on.
                mHandler.sendEmptyMessage(0);
            }            
        });
        loadDataThread.start();
    }
    
    /**
     * load scb data into adapter, and show them on the screen.
     */
    public void loadScbAdapter(){
        
        //remove waitbar first
        int count=this.layoutMain.getChildCount();
        // Stops at the first child tagged "waitbar"; the break also ends the loop right after the
        // removal shifts the remaining children.
        for(int i=0;i<count;i++){
            View child=layoutMain.getChildAt(i);
            String tag=(String)child.getTag();
            if(tag!=null){                
                if(tag.equals("waitbar")){
                    this.layoutMain.removeView(child);
                    break;
                }
            }            
        }
        lvMain.setVisibility(View.VISIBLE);
        ScbArrayAdapter adapter=new ScbArrayAdapter(this,R.layout.scb_item_row,dataList);
        lvMain.setAdapter(adapter);
    }
    /**
     * return to previous screen (normally the Chapter screen)
     */
    private void returnToChapter() {
        Intent i=new Intent();
        // The caller receives RESULT_CANCELED with an empty intent.
        setResult(RESULT_CANCELED, i);
        finish();
    }
    
    private void backToWelcomeActivity() {
        Intent it=new Intent();
        it.setClass(this, WelcomeActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);   
        this.finish();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.scb_option_menu, menu);
        return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		doMenuItem(item.getItemId());
		return true;
	}
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Item 0 is the multi-select toggle, so its title shows the action the next tap will take.
        if(this.isCBMode){
            menu.getItem(0).setTitle(R.string.cancelmultimenutitle);
        }else{
            menu.getItem(0).setTitle(R.string.multimenutitle);
        }
        return true;
    }
    
    /**
     * onMenuClick passes its argument here unchanged, so only values equal to R.id.multi_menu or
     * R.id.delete_menu have any effect.
     */
    private void doMenuItem(int item_id){
        switch(item_id){
            case R.id.multi_menu:
                if(isCBMode){
                    //cancel multiselectmode
                    int count=this.lvMain.getChildCount();
                    for(int i=0;i<count;i++){
                        RelativeLayout rowLayout=(RelativeLayout)this.lvMain.getChildAt(i);
                        CheckBox cbView=(CheckBox)rowLayout.getChildAt(2);
                        cbView.setVisibility(View.GONE);
                    }
                    isCBMode=false;
                }else{
                    int count=this.lvMain.getChildCount();
                    
                    for(int i=0;i<count;i++){
                        RelativeLayout rowLayout=(RelativeLayout)this.lvMain.getChildAt(i);
                        CheckBox cbView=(CheckBox)rowLayout.getChildAt(2);
                        cbView.setVisibility(View.VISIBLE);
                    }                  
                    this.isCBMode=true;
                }
                break;
            case R.id.delete_menu:
                // Delete acts only in check box mode. For each visible checked row, the word in
                // the row's first child is read, and every SCB row with that eword is removed. The
                // list is then reloaded from the database.
                if(isCBMode){
                    SQLiteDatabase db=Util.getInstance().getDatabase(mContext, Util.DBAccessType.Write);
                    int count=this.lvMain.getChildCount();
                    for(int i=0;i<count;i++){
                        RelativeLayout rowLayout=(RelativeLayout)this.lvMain.getChildAt(i);
                        CheckBox cbView=(CheckBox)rowLayout.getChildAt(2);
                        if(cbView.isChecked()){
                            TextView t=(TextView)rowLayout.getChildAt(0);
                            String eword=t.getText().toString();
                            db.delete("SCB", "eword=?", new String[]{eword});
                        }
                    }
                    db.close();
                    LoadSCBThread();
                }
                break;
        }
    }

    public void onMenuClick(int menuIndex) {
        doMenuItem(menuIndex);
    }
    /**
     * Holds the activity only weakly, and drops the message once the activity is gone or
     * finishing, so a late load never binds views of a closing screen.
     */
    static class MyHandler extends Handler {
        WeakReference<ScbActivity> mActivity;

        MyHandler(ScbActivity activity) {
            mActivity = new WeakReference<ScbActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ScbActivity theActivity = mActivity.get();
            if (theActivity == null || theActivity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 0:
                    theActivity.loadScbAdapter();
                    break;
            }

        }
    }
    /**
     * One row of the SCB table: the word and its context, filled straight from the query columns.
     */
    class SCBWord{
        public String eword;
        public String cntxt;
        
        public SCBWord(){
            
        }
        public SCBWord(String inEword,String inCntxt){
            eword=inEword;
            cntxt=inCntxt;
        }
    }
    
    public boolean getIsCBMode(){
        return this.isCBMode;
    }

    /**
     * Builds each list row from an SCBWord, reusing recycled rows through WordHolder.
     */
    private class ScbArrayAdapter extends ArrayAdapter<SCBWord> {
        
        
        int layoutResourceId;
        Context context;
        List<SCBWord> itemList;
        
        public ScbArrayAdapter(Context context,int resource,List<SCBWord> objectList) {
            super(context, resource,objectList);
            layoutResourceId=resource;
            this.context=context;
            itemList = objectList;
        }
        
        @Override
        public View getView(int position,View convertView,ViewGroup parent){
            // Rows are reused through the holder, so check box visibility is set on every call
            // rather than only when a row is first inflated, and a reused row starts unchecked.
            View row=convertView;
            WordHolder holder=null;
            if(row==null){
                LayoutInflater inflater=((Activity)context).getLayoutInflater();
                row=inflater.inflate(layoutResourceId, parent,false);
                holder=new WordHolder();
                holder.ewordView =(TextView)row.findViewById(R.id.ewordcolumn);
                holder.cntxtView=(TextView)row.findViewById(R.id.cntxtcolumn);
                holder.cbView=(CheckBox)row.findViewById(R.id.cbcolumn);
                row.setTag(holder);
            }else{
                holder=(WordHolder)row.getTag();
                holder.cbView.setChecked(false);
            }
            
            // The position indexes the list given at construction, which is the dataList from the
            // load that ran before this adapter was made.
            SCBWord w=itemList.get(position);
            holder.ewordView.setText(w.eword);
            holder.cntxtView.setText(w.cntxt);
            if(isCBMode){
                holder.cbView.setVisibility(View.VISIBLE);
            }else{
                holder.cbView.setVisibility(View.GONE);
            }
            
            return row;
        }
    }
    
    /**
     * Caches the three views of an inflated row, so findViewById runs only once per row and not on
     * each reuse.
     */
    static class WordHolder{
        TextView ewordView;
        TextView cntxtView;
        CheckBox cbView;
    }
}
