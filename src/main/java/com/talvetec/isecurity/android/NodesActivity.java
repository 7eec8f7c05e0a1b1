/*
 * Shows the nicknames of the remote user's nodes in a checkable list and lets the user delete the
 * checked ones over XMPP. On each resume it clears the shared static list and starts a worker
 * thread. That thread sends a LIST NodeIQ and then blocks in waitForNodeList for one NodeIQ reply,
 * whose nicknames become rows. Deleting sends a DELETE NodeIQ with the checked names, clears the
 * list and waits for a fresh reply the same way. Worker threads post every dialog, row and adapter
 * change to the activity's handler, and the static receiveList flag, set on resume and cleared on
 * pause, decides whether replies are shown.
 */
package com.talvetec.isecurity.android;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetec.isecurity.android.service.XMPPConnectionService;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import com.talvetec.xmpp.packet.ImageList;
import com.talvetec.xmpp.packet.NodeIQ;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class NodesActivity extends ListActivity implements UpdateableActivity{
  
  private static final String logTag = "aJOrion";
  /**
   * Set in onCreate so the anonymous Runnables below can pass the activity as a context, since
   * inside them this names the Runnable.
   */
  NodesActivity  nodesActivityInstance;
  /**
   * Built when the activity is constructed, so it is bound to that thread's looper, and its posts
   * run there one after another in posting order.
   */
  final Handler handler = new Handler();
  /**
   * Static, so every instance shares it and it outlives them. Each adapter made here wraps this
   * same list, so it has to be changed on the handler's thread and followed by
   * notifyDataSetChanged.
   */
  private static ArrayList<String> listItems = new ArrayList<String>();
  ArrayAdapter<String> listAdapter;
  ListView listView;
  
  /**
   * True from onResume until onPause; replies that arrive in that window become rows, and others
   * are dropped.
   */
  private static boolean receiveList = false;
  private static boolean updateList = false;
  /**
   * Made and cancelled only by runnables that waitForNodeList posts.
   */
  private ProgressDialog progressDialog;
  private TextView clickableTextView;
  private ImageFileTextView selectedView;
  /**
   * Holds only the dialog from the latest postProgress call; cancelProgress and onDestroy close
   * that one.
   */
  private ProgressDialog downloadingImage;
  LinearLayout layout;
  int gravity;

  
  ViewGroup.LayoutParams layoutParams;
  ViewGroup.LayoutParams separatorLayout;
  ColorStateList cl = null;
  
  private View viewInstance;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    nodesActivityInstance = this;
    Log.i(logTag,"**********************************");
    Log.i(logTag,"*     NodesActivity.onCreate()   *");
    Log.i(logTag,"**********************************");
    // The inflated view is kept, and the nlist_layout inside it is the layout that onPause later
    // removes selectedView from.
    viewInstance = View.inflate(this,R.layout.node_list_layout, null);
    setContentView(this.viewInstance);
    layout = (LinearLayout) findViewById(R.id.nlist_layout);
    clickableTextView = (TextView) findViewById(R.id.alist2_clickableText);
    
    updateList = true;
  }

  @Override
  protected void onStart() {
    super.onStart();
    Log.i(logTag,"NodesActivity.onStart()");
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Must be set before requesting, or addNicknames discards the reply.
    receiveList = true;
    
    Log.i(logTag,"NodesActivity.onResume()");
    // Each resume rebuilds the list from scratch instead of keeping earlier rows.
    requestNodeList(false);
  }

  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
     MenuInflater inflater = getMenuInflater();
     inflater.inflate(R.menu.list_menu, menu);
     return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      boolean retValue = true;
      switch (item.getItemId()) {
      case R.id.list_menu_delete:
          doDelete();
          break;
      case R.id.list_menu_select_all:
          doSelectAll();
          break;
      default:
          retValue = super.onOptionsItemSelected(item);
          break;
      }
      return retValue;
  }
  
  /**
   * Sends a DELETE NodeIQ from localUser to remoteUser carrying the checked names, then reloads
   * the list from the next NodeIQ reply.
   */
  private void doDelete()
  {
      boolean listEmpty = true;
      NodeIQ deleteRequest = new NodeIQ();
      deleteRequest.setNodeIQType(NodeIQ.DELETE);
      deleteRequest.setTo(XMPPConnectionService.remoteUser);
      deleteRequest.setFrom(XMPPConnectionService.localUser);
      Vector<String> nickNames = new Vector<String>();
      // The request is sent only if at least one row is checked. Each row reads "Nickname: <name>".
      for (int i = 0 ; i < this.getListAdapter().getCount() ; i++ )
      {
          if (this.getListView().isItemChecked(i))
          {
              listEmpty = false;
              // Strips the prefix, so a row "Nickname: cam1" sends "cam1"; row index i matches
              // listItems index i because the adapter wraps that list.
              nickNames.add(listItems.get(i).substring("Nickname: ".length()));
          }
      }
      if ( ! listEmpty )
      {
          deleteRequest.setNickNames(nickNames.toArray(new String[nickNames.size()]));
          Log.i(logTag,deleteRequest.toXML());
          XMPPConnectionService.getInstance().sendPacket(deleteRequest);
          // Clear the list, then wait on a worker thread because waitForNodeList blocks. 10000
          // gives a wait of 3333.
          resetListAdapter();
          Thread waitThread = new Thread(){
              public void run(){
                  waitForNodeList(10000);
              }
          };
          waitThread.start();
      }
  }
  
  
  /**
   * Checks every row, so a delete that follows sends every listed nickname.
   */
  private void doSelectAll()
  {
      Log.i(logTag,"NodesActivity.doSelectAll()");
      for (int i = 0 ; i < this.getListAdapter().getCount() ; i++ )
      {
          this.getListView().setItemChecked(i,true);
      }
  }

  
  /**
   * Adds one "Nickname: x" row per name and skips any already listed, or already added from this
   * reply. Nothing is added unless receiveList is set.
   */
  private void addNicknames(String[] nicknames){
     if(receiveList)
     {
        // listItems only changes when the posted runnables run, so a name repeated within one
        // reply is not in it yet; this vector catches such repeats. For the reply [a, a, b] two
        // rows are added.
        Vector<String> added = new Vector<String>();
        for(String nickname : nicknames){
           String message = "Nickname: " + nickname;
           if(!listItems.contains(message) && !added.contains(message)){
              added.add(message);
              addMessage(message);
           }
        }
     }
  }

  /**
   * Can be called from any thread: the add and the notify both run on the handler's thread, which
   * keeps the adapter and its list in step.
   */
  public void addMessage(String message){
     if(handler != null){
        handler.post(new Runnable() {
           public void run() {
              listItems.add(message);
              listAdapter.notifyDataSetChanged();
           }
        });
     }
  }

 

  
  /**
   * One row per image, labelled with the date taken from its file name. Unlike addNicknames, there
   * is no duplicate check.
   */
  private void addImageInfo(Vector<ImageList.ImageInfo> imageVector){
     if(receiveList){
        for(ImageList.ImageInfo imageInfo : imageVector){
           String message = ImageActivity.dateFromFilename(imageInfo.getName());
              addMessage(message);
        }
     }
  }


  
  /**
   * Clears the rows on the handler's thread. Because posts run in order, the clearing in doDelete
   * happens before the dialog and rows that the following waitForNodeList posts, so old rows never
   * mix with the new reply.
   */
  private void resetListAdapter() {
      handler.post(new Runnable() {
          public void run(){
              listItems.clear();
              listAdapter = new ArrayAdapter<String>(nodesActivityInstance,   
                      R.layout.list_row2, listItems);
              setListAdapter(listAdapter);
          }
      });
  }
  
  /**
   * Runs on the main thread, so it clears and replaces the adapter directly; only the send and the
   * blocking wait go to the worker thread, which waits 8000/3 = 2666 ms for a reply.
   */
  private void requestNodeList(boolean uploadFlag){
     listItems.clear();
     listAdapter = new ArrayAdapter<String>(this,   R.layout.list_row2, listItems);
     setListAdapter(listAdapter);
     listView = getListView();
     Thread requestNodesThread = new Thread(){
        public void run(){
           // With no service or connection, nothing is sent and no dialog appears, so the list
           // stays empty.
           if(XMPPConnectionService.getInstance() != null && XMPPConnectionService.getInstance().getXMPPConnection() != null){
                 NodeIQ nicknameRequest = new NodeIQ();
                 nicknameRequest.setNodeIQType(NodeIQ.LIST);
                 nicknameRequest.setFrom(XMPPConnectionService.localUser);
                 nicknameRequest.setTo(XMPPConnectionService.remoteUser);
              XMPPConnectionService.getInstance().sendPacket(nicknameRequest);
              waitForNodeList(8000);
           }
           else{
              System.out.println("NodesActivity$requestNodeList.run() not started?");
           }
        }
     };
     requestNodesThread.start();
  }

  /**
   * Blocks, so it must run off the main thread. Showing the dialog, adding the reply's rows and
   * cancelling the dialog are posted in that order, so they run in that order on the handler's
   * thread.
   */
  private void waitForNodeList(long initialPause){
     // show progress while waiting for the node list from the server
     handler.post(new Runnable(){
        public void run() {
           progressDialog = Utils.createCancelableProgressDialog(nodesActivityInstance,
                 null, getString(R.string.node_list_dialog), getString(R.string.stop));
           progressDialog.show();    
        }
     });
     Log.i(logTag, "NodesActivity.waitForNodeList()");
     // The filter matches on packet class, so the first NodeIQ of any type that arrives after this
     // collector exists is taken as the reply.
     PacketCollector collector = XMPPConnectionService.getInstance().
                                    getXMPPConnection().
                                    createPacketCollector(
                                    new PacketTypeFilter(NodeIQ.class));
     // On timeout result is null, no rows are added, and the dialog is still cancelled below.
     NodeIQ result = (NodeIQ) collector.nextResult(initialPause/3);
     // Cancelling stops the collector from gathering more packets once it has the one it needs.
     collector.cancel();
     if(result != null){
         String[] nodeList = result.getNickNames();
         addNicknames(nodeList);
     }
     // Posted like the dialog's creation above, so it cancels that dialog after it is made.
     handler.post(new Runnable(){
        public void run() {
           progressDialog.cancel();
        }
     });
     Log.i(logTag, "NodesActivity.waitForNodeList() done");
  }

  

  
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Closes any image progress dialog so it does not outlive the activity.
    cancelProgress();
    Log.i(logTag,"***********************************");
    Log.i(logTag,"*     NodesActivity.onDestroy()    *");
    Log.i(logTag,"***********************************");
  }



  @Override
  protected void onPause() {
    super.onPause();
    Log.i(logTag,"***********************************");
    Log.i(logTag,"*     NodesActivity.onPause()      *");
    Log.i(logTag,"***********************************");
    // From here on, late replies to a pending wait add no rows.
    receiveList = false;
    // indexOfChild gives -1 when selectedView is not in the layout. Otherwise selectedView is
    // removed, and then so is the child that moves into index i, the one that followed it.
    int i = layout.indexOfChild(selectedView);
    if(i > -1){
       try {
        layout.removeView(selectedView);
        layout.removeViewAt(i);
      } catch (NullPointerException e) {
        // nothing to do really
      }
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig){
    super.onConfigurationChanged(newConfig);
    Log.i(logTag,"NodesActivity.onConfigurationChanged()");
  }
  
  public Handler getHandler()
  {
     return handler;
  }
  
  /**
   * Shows an indeterminate progress dialog with the given message, posted so any thread can call
   * it; each call replaces the reference, so cancelProgress reaches only the newest dialog.
   */
  public void postProgress(final String message)
  {
     getHandler().post(new Runnable() {
        public void run() {
           downloadingImage = ProgressDialog.show(nodesActivityInstance, "", 
                 message, true);
        }
     });
 
  }
  
  /**
   * Does nothing if postProgress has never shown a dialog.
   */
  public void cancelProgress()
  {
      if (downloadingImage != null)
      {
          downloadingImage.cancel();
      }
  }
  /**
   * An adapter that colours each row's background by whether the list view has that position
   * checked, read every time the row is bound.
   */
  private class BackgroundArrayAdapter<T> extends ArrayAdapter<T> {
     
      Activity context;
      List<T> list;
      ListView listView;
         public BackgroundArrayAdapter(Activity context, int textViewResourceId, List<T> objects){
            super(context, textViewResourceId, objects);
            this.context = context;
            this.list = objects; 
            // Keeps the activity's list view as it is when the adapter is built.
            this.listView = getListView(); 
         }

      public View getView(int position, View convertView, ViewGroup parent){
          TextView v = (TextView)super.getView(position, convertView, parent);
          // Inflates a list_row2 row itself if the base adapter returned no view.
          if (v == null) {
              LayoutInflater inflater = context.getLayoutInflater();
              // get listView row view
              v = (TextView) inflater.inflate(R.layout.list_row2, null, true);
          }
          if (listView.isItemChecked(position))
          {
              v.setBackgroundColor(R.color.standard_selected);
          } else {
              v.setBackgroundColor(R.color.standard_list_background);
          }
          return v;
      }
   }


}
