/*
 * Runs the spot-browsing screen on a map activity, starting from a menu of near-spot, all-spot, AR
 * and favorites buttons. Each choice swaps the content view, often to one shared ViewFlipper, and
 * starts a SpotAsyncTask with an integer operation code; callbacks then wire the task's views back
 * to this activity's listeners. Navigation state is held in flags (many of them static) and in
 * flipperIndex, and the back key reads these in a fixed priority order to undo the last step.
 * Event creation runs from spot detail through a form to a confirm page, with invitees taken from
 * contacts, MSN or manual rows.
 */
package com.ralvivo.android.urlife.spot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.maps.MapActivity;
import com.ralvivo.android.urlife.R;
import com.ralvivo.android.urlife.util.Contact;
import com.ralvivo.android.urlife.util.ContactsList;
import com.ralvivo.android.urlife.util.Login;
import com.ralvivo.android.urlife.util.msn.MsnItem;
import com.ralvivo.android.urlife.util.msn.RequestMsn;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One instance handles clicks from the lists, buttons, dialogs and pickers; view clicks are told
 * apart by view id, while the shared dialog callbacks use isContacts to tell the contacts dialog
 * from the friends list.
 */
public class tabSpot extends MapActivity implements ExpandableListView.OnChildClickListener
													,AdapterView.OnItemClickListener
													,View.OnClickListener
												    ,AbsListView.OnScrollListener
												    ,DatePickerDialog.OnDateSetListener
												    ,DialogInterface.OnClickListener
												    ,TimePickerDialog.OnTimeSetListener
												    ,DialogInterface.OnMultiChoiceClickListener //for msn contacts list
												    ,RequestMsn.RequestMsnAndDo //for msn user confirm login
												    {


	//ViewFlipper
	public static ViewFlipper flipper;
	public static String userName;
	public static String userId;//Identify who join an activity
	public static String account;
	public static String password;
	//Mother Bundle,save everything
	private Bundle bMother;
	/**
	 * Kept so the back key can rebuild the start screen by calling onCreate again with the same
	 * state.
	 */
	private Bundle savedBundle;
	//ExpandableListView && ListView
	private ExpandableListView expendablelist;
	private ExpandableListView expendablelist_all;
	/**
	 * Set in showSpotIndexIVNearSpot; onChildClick and the search button need it to be non-null.
	 */
	private ListView lookfor_list;
	//search button
	private ImageButton storeSearch;
	//SpotAsyncTask
	public static SpotAsyncTask sat;
	//GPS is turned on or not?
	public int gpsEnable;
	//join make event
	public static View joinEventMake;
	/**
	 * Holds the picked date between onDateSet and the time picker.
	 */
	private int year;//for startData
	private int month;//for startData
	private int day;//for startData
	//For Login
	public static boolean isLogin = false;
	//Screen metrics
	DisplayMetrics dm;
	//Button
	private ImageButton ibAllSpot,ibNearSpot,ibAR;
	Button showWorldByAR;
	//MY FAVORITE
	ImageButton myFavoriteBlock;
	TextView favoriteInfo;
	/**
	 * Shown again when back is pressed on a detail page opened from the favorites list.
	 */
	public static View MyFavorite;//my favorite layout
	//for join event make activity
	public static boolean isJoinEventMake = false;
	public static View joinEventMakeConfirm;//confirm for join event make
	public static boolean isJoinEventMakeConfirm = false;

	//Read Contacts List
	ContactsList cons;
	AlertDialog contactsDialog;
	List<Contact> contactsBox;
	boolean isContacts;
	boolean[] recordContactsBox;
	//Select MSN Contacts List
	List<MsnItem> msnBox;
	RequestMsn msn;//for msn
	/**
	 * Maps the list index of each checked MSN item to its email; entries are added and removed in
	 * msnListItemOnClick.
	 */
	Map<Integer,String> msnCheckedBox;//记录点击 for http pass value
	/**
	 * Check array handed over by RequestMsn; the check-in reset clears it only at indices present
	 * in msnCheckedBox.
	 */
	boolean[] checkedMsnBox;//记录点击 for msn show
	AlertDialog msnList;
	/**
	 * Row container in joinEventMake; remove clicks are ignored until a manual row has been added.
	 */
	LinearLayout invite_account_block;//邀请清单
	public static View exView;
	public static ArrayAdapter<String> exAdapter;

	//Flag for current click
	boolean isMyFavoriteAdd = false;
	/**
	 * True while the favorites list is shown; back then returns to spotInitView.
	 */
	public static boolean isMyFavoriteView;//flag for 我的最愛 order to press back button
	/**
	 * True while a favorite's detail page is shown; back then returns to MyFavorite and steps the
	 * flipper back two pages.
	 */
	public static boolean isMyFavoriteDetailView;//for back pressed to MYFAVORITE page
	public static View MyFvaoriteDetail;//for back pressed to MYFAVORITE page
	boolean isFavorite = false;
	/**
	 * Set when check-in starts from favorites, so back on the event form returns to the flipper.
	 */
	public static boolean isJoinMakeFromFavorite = false;
	public static boolean isJoinEventConfirmFromFavorite = false;
	/**
	 * Static, so it outlives a rebuilt start screen until back from the favorites list clears it.
	 */
	static boolean isFromFavorite = false;
	public static boolean isAddNewDate;
	/**
	 * The first inflated start view, reused when leaving favorites so the menu is not inflated
	 * again.
	 */
	View spotInitView;//for back

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Kept before super.onCreate because onKeyDown calls onCreate(savedBundle) to go back to
		// the menu.
		savedBundle = savedInstanceState;//for keyDown function
		super.onCreate(savedInstanceState);
		//首页布局
		spotInitView = getLayoutInflater().inflate(R.layout.spot_index,null);
		// Each call, including the ones from onKeyDown, inflates a new menu view and rebinds all
		// of its buttons.
		setContentView(spotInitView);
		//Find spot index imageView /BUTTON
		ibAR = (ImageButton) findViewById(R.id.spotIndexIVAR);
		ibAR.setOnClickListener(this);

		ibNearSpot = (ImageButton) findViewById(R.id.spotIndexIVNearSpot);
		ibAllSpot = (ImageButton) findViewById(R.id.spotIndexIVAllSpot);
		ibNearSpot.setOnClickListener(this);
		ibAllSpot.setOnClickListener(this);

		//MY FAVORITE
		myFavoriteBlock = (ImageButton) findViewById(R.id.my_favorite_block);
		myFavoriteBlock.setOnClickListener(this);
		favoriteInfo = (TextView)findViewById(R.id.spotIndexFavorite);
		favoriteInfo.setText(getResources().getString(R.string.my_favorite));

		//Bundle BEGIN
		bMother = getIntent().getExtras();
		// The launching intent must carry extras, because getDouble and getInt are called on the
		// result without a null check.
		latitude = bMother.getDouble("latitude");
		longitude = bMother.getDouble("longitude");
		gpsEnable = bMother.getInt("gpsEnable");

        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
		//**Bundle End
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		switch(parent.getId()){
			case R.id.spot_expendablelist://for FLIPPER
				// Works only after showSpotIndexIVNearSpot has stored currentChildData; the
				// sub-group ID becomes the task's query key, with type 1 marking a list query.
				bMother.putString("key", (String) currentChildData.get(groupPosition).get(childPosition).get("CatagorySubGroupID"));
				//Type 1 for join list
				bMother.putInt("type", 1);
				//Current icon id
				currentIconResId = myIcon[groupPosition];
				// myIcon has five entries, so a groupPosition of 5 or more throws here.
				bMother.putInt("myIcon", currentIconResId);//for SpotAsyncTask--First icon in LIST
				sat = new SpotAsyncTask(this,getResources().getString(R.string.loading),getWindow(),bMother);
				sat.execute(1);
				//set listener,when user click on item,e.x signal showing
				lookfor_list.setOnItemClickListener(this);
				//Show button
				showWorldByAR = (Button)findViewById(R.id.showWorldByAR);
				showWorldByAR.setVisibility(View.VISIBLE);
				showWorldByAR.setOnClickListener(this);

				// Every showNext is paired with flipperIndex++ so that back can count pages and
				// return to the menu at zero.
				flipper.showNext();
				flipperIndex++;
				break;
			case R.id.spot_expendablelist_all://for 所有点
				// The city code and area code are joined as strings, e.g. city 12 and area 3 give
				// "123".
				String areaKey = String.valueOf(Catagory.getSelectCatagoryCityCode()[groupPosition])
				                + Catagory.getSelectCatagoryAreaCode()[groupPosition][childPosition];
				bMother.putString("areaKey", areaKey);
				// Reuses the near-spot flipper, so back at flipperIndex 1 on the sorted path
				// reopens the all-spot list.
				showSpotIndexIVNearSpot();
				flipperIndex++;
				break;
		} //end of switch
		// Returning false reports the click as not consumed.
		return false;
	}
	/**
	 * Counts flipper pages shown past the first; onKeyDown decrements it and rebuilds the menu
	 * once it is back at zero.
	 */
	private int flipperIndex;//用来控制flipper的下一页

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		switch(parent.getId()){
			//spot_lookfor_list_lv
			case R.id.spot_lookfor_list_lv://for lookfor list--id for lookfor_list

				// The returned detail map is what DetailPhone, DetailFavorite and onActivityResult
				// read later.
				currentChildDataDeail = sat.showSpotDetail(position);
				sat.ibCheckIn.setOnClickListener(this);
				sat.ibPhone.setOnClickListener(this);
				sat.ibFavorite.setOnClickListener(this);
	            	sat.ibFavorite.setText(getResources().getString(R.string.add_to_my_favorite));
	            	// Marks the favorite button as adding; DetailFavorite and onActivityResult
	            	// branch on this flag.
	            	isMyFavoriteAdd = true;

				flipper.showNext();
				flipperIndex++;
				break;
			//my favorite
			case R.id.cal_my_favorite_main_list: //my favorite detail for ONLY DETAIL
				//set flipper -> 2
				if(tabSpot.flipper==null)
				{
					// The static flipper may still be null if favorites were opened before any
					// spot list, so it is inflated here.
					setContentView(R.layout.spot_view_flipper);
					tabSpot.flipper = (ViewFlipper)this.findViewById(R.id.spot_view_flipper);
				}
				else
				{
					setContentView(tabSpot.flipper);
				}
				// Two showNext calls reach the detail page directly; the back handler undoes them
				// with two showPrevious calls and leaves flipperIndex alone.
				flipper.showNext();
				flipper.showNext();
				currentChildDataDeail = this.sat.showSpotDetail(position);

				isMyFavoriteDetailView = true;
				isMyFavoriteView = false;
				//Define view event
				this.findViewById(R.id.DetailPhone).setOnClickListener(this);
				this.findViewById(R.id.DetailCheckIn).setOnClickListener(this);
				Button myF = (Button) this.findViewById(R.id.DetailFavorite);
				myF.setOnClickListener(this);
				myF.setText(this.getResources().getString(R.string.remove_it_from_my_favorite));
            	// False makes DetailFavorite run operation 10 instead of adding the spot.
            	isMyFavoriteAdd = false;
				break;
		}
	}

	private List<List<Map<String, Object>>> currentChildData;
	//Current detail map
	private Map<String,String> currentChildDataDeail;

	public static int currentIconResId = R.drawable.map_icon_resturant;
	//Icons for each category group
	private int[] myIcon = {R.drawable.map_icon_resturant, R.drawable.map_icon_travel, R.drawable.map_icon_enterainment,
			R.drawable.map_icon_art, R.drawable.map_icon_transport};

    /**
     * The branches run in priority order, and each handled case returns true to consume the key;
     * if no flag matches, false lets the system handle back as usual.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			//如果是从我的最愛点进来再到时间创建在返回按钮
			if(isFromFavorite && isJoinEventConfirmFromFavorite)
			{
				//跳转到创建页
				setContentView(joinEventMake);
				Log.i("isJoinEventConfirmFromFavorite", "" + isJoinEventConfirmFromFavorite);
				isJoinEventConfirmFromFavorite = false;
				return true;
			}
			else if(isFromFavorite && isJoinMakeFromFavorite)
			{
				//返回到我的最愛页
				setContentView(flipper);
				isJoinMakeFromFavorite = false;
				return true;
			}
			else if(isMyFavoriteDetailView)
			{
				setContentView(MyFavorite);
				flipper.showPrevious();
				flipper.showPrevious();
				isMyFavoriteDetailView = false;
				isMyFavoriteView = true;
				return true;
			}
			else if(isMyFavoriteView)
			{
				setContentView(spotInitView);
				isMyFavoriteView = false;
				isFromFavorite = false;//避免从我的最愛在一次进到时间创建
				return true;
			}
			else if(isJoinEventMake)
			{
				// Saves the date and title fields into the task so that reopening the form through
				// check-in can refill them; friend_selected is dropped.
				setContentView(flipper);
				//记录一些非零的信息,就是说在回到flipper前的一些你填的零散信息
				sat.user_current_date_input = sat.etEventMake2.getText().toString();
				sat.user_current_title_input = sat.etEventMake3.getText().toString();
				isJoinEventMake = false;
				sat.friend_selected = null;
				return true;
			} //end of isJoinEventMake
			else if(isJoinEventMakeConfirm)
			{
				setContentView(joinEventMake);
				isJoinEventMakeConfirm = false;
				isJoinEventMake = true;
				return true;
			}//isJoinEventMakeConfirm
			else if(isSort)
			{
				// Sorted path: at index 0 the menu is rebuilt; at index 1 the all-spot list is
				// reloaded; deeper pages step back one by one.
				if(flipperIndex==0)
				{
					onCreate(savedBundle);
					isSort = false;
				}
				else if(flipperIndex==1)
				{
					showSpotIndexIVAllSpot();
					flipperIndex--;
				}
				else if(flipperIndex>1)
				{
					// Frees the advertisement bitmap before leaving its page; the null check
					// covers pages where none was loaded.
					if(sat.ad_bitmap!=null)
						sat.ad_bitmap.recycle();
					flipper.showPrevious();
					flipperIndex--;
				}
				return true;
			}//is sort
			else if(isNotSort)
			{
				// Near-spot path, e.g. near list → sub-list (1) → detail (2): two backs bring the
				// index to 0, and a third back rebuilds the menu.
				if(flipperIndex>0)
				{
					if(sat.ad_bitmap!=null)
						sat.ad_bitmap.recycle();
					flipper.showPrevious();
					flipperIndex--;
				}
				else if(flipperIndex==0)
				{
					onCreate(savedBundle);
					isNotSort = false;
				}
				return true;
			}//is not sort


			// Reached only for back presses that no flag handled.
			Log.i("FlipperIndex","" + flipperIndex);
		} //KEYCODE_BACK

		return false;
	}

	//Show ViewFlipper SpotIndexIVNearSpot
	private void showSpotIndexIVNearSpot()
	{
		// Starts a new task with no bundle (operation 0), replacing any earlier task held in the
		// static sat.
		sat = new SpotAsyncTask(this,getResources().getString(R.string.loading),getWindow(),null);
		sat.execute(0);
		// The static flipper is inflated once and then reattached, so its pages and current
		// position carry over between visits until onDestroy clears it.
		if(tabSpot.flipper==null)
		{
			setContentView(R.layout.spot_view_flipper);
			tabSpot.flipper = (ViewFlipper)this.findViewById(R.id.spot_view_flipper);
		}
		else
		{
			setContentView(tabSpot.flipper);
		}
		//Flipper list
		lookfor_list = (ListView)findViewById(R.id.spot_lookfor_list_lv);
		lookfor_list.setOnScrollListener(this);
		//Sort list
		expendablelist = (ExpandableListView)findViewById(R.id.spot_expendablelist);
		// Takes the task's childData reference right after execute; onChildClick reads the group
		// and child maps from this reference.
		currentChildData = sat.childData;
		expendablelist.setOnChildClickListener(this);
        //search button
		storeSearch = (ImageButton)findViewById(R.id.spot_expendablelist_search_button);
		storeSearch.setOnClickListener(this);
	}
	//Show ViewFlipper SpotIndexIVAllSpot
	private void showSpotIndexIVAllSpot()
	{
		sat = new SpotAsyncTask(this,getResources().getString(R.string.loading),getWindow(),null);
		// Operation 4 fills the all-spot list; its child clicks come back through onChildClick.
		sat.execute(4);
		setContentView(R.layout.spot_expendablelist_all);
		expendablelist_all = (ExpandableListView)findViewById(R.id.spot_expendablelist_all);
		expendablelist_all.setOnChildClickListener(this);
	}
	//Create Multi-activity
	private void defineJoinEventMake()
	{
		// The task builds the form view, and every input and button on it is routed to onClick
		// here.
		joinEventMake = sat.showJoinEventMake();
		setContentView(joinEventMake);
		sat.etEventMake1.setOnClickListener(this);
		sat.etEventMake2.setOnClickListener(this);
		sat.etEventMake3.setOnClickListener(this);
		sat.bEventMakeFriends.setOnClickListener(this);
		sat.bEventMake.setOnClickListener(this);
		sat.bEventMakeContacts.setOnClickListener(this);
		sat.bEventMakeMsn.setOnClickListener(this);
		sat.bEventAddFriendsList.setOnClickListener(this);
	}
	//Create Multi-activity confirm
	private void defineJoinEventMakeConfirm()
	{
		// The confirm view's back and confirm buttons go to onClick as b_event_make_back and
		// b_event_make_confirm.
		joinEventMakeConfirm = sat.showJoinEventMakeConfirm();
		setContentView(joinEventMakeConfirm);
		sat.bEventMakeConfirmBack.setOnClickListener(this);
		sat.bEventMakeConfirm.setOnClickListener(this);
	}
	//Date Picker and time picker
	private DatePickerDialog getDatePicker()
	{
		//Time init
		Calendar cal = Calendar.getInstance();
		// Opens the picker on today; Calendar months start at 0, which onDateSet adjusts for
		// display.
		year = cal.get(Calendar.YEAR);
    	month = cal.get(Calendar.MONTH);
    	day = cal.get(Calendar.DAY_OF_MONTH);
		return new DatePickerDialog(this, this, year, month, day);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.next_page:
			// Moves the paging offset forward by one page on the old task before the new task
			// copies it, e.g. page size 10 takes offset 0 to 10.
			sat.pageOfFavorite = sat.pageOfFavorite + sat.pageOfEveryFavorite;
			sat = new SpotAsyncTask(this,sat);
			sat.execute(9);

			Log.i("pageOfFavorite", "" + sat.pageOfFavorite);
			// Turns the previous-page button back on once the offset is past zero.
			if(!findViewById(R.id.forward_page).isEnabled() && sat.pageOfFavorite != 0)
			{
				findViewById(R.id.forward_page).setEnabled(true);
			}
			break;
		case R.id.forward_page:
			// At offset zero the button is only disabled and no request starts.
			if(sat.pageOfFavorite<=0)
			{
				findViewById(R.id.forward_page).setEnabled(false);
			}
			else
			{
				sat.pageOfFavorite = sat.pageOfFavorite - sat.pageOfEveryFavorite;
				sat = new SpotAsyncTask(this,sat);
				sat.execute(9);
				Log.i("pageOfFavorite", "" + sat.pageOfFavorite);
			}

			break;
		case R.id.et_eventMake1://join event make edit text 1
			//定义返回之前要干什么
			sat.user_current_date_input = sat.etEventMake2.getText().toString();
			sat.user_current_title_input = sat.etEventMake3.getText().toString();
			setContentView(flipper);
			isJoinEventMake = false;
			break;
		case R.id.et_eventMake2:
			//Edit Text event 2 for date picker dialog
			getDatePicker().show();
			break;
		//for add friends button
		case R.id.b_event_make_msn://msn
			// The first press runs the MSN request, which calls afterRequestMsn with the list
			// dialog; later presses only show that dialog again.
			if(msnList == null)
			{
				msn = new RequestMsn(this,this,R.layout.msn_login_dialog);
				msn.execute(0);
			}
			else
			{
				msnList.show();
			}
			break;
		case R.id.b_event_make_contacts://contacts list
			// Contacts are read only once per form; check-in clears contactsDialog so the next
			// form reads them again.
			if(contactsDialog==null)//我只想读一遍，因为是用来补充邮箱
			{
				cons = new ContactsList(this);
				contactsBox = cons.getEmail();
				// The contacts source is closed right after the emails are copied out.
				cons.close();//important
				int size = contactsBox.size();
				if(size > 0)
				{
					AlertDialog.Builder ab = new AlertDialog.Builder(this);
					ab.setTitle(getResources().getString(R.string.contacts));
					String[] box = new String[size];
					recordContactsBox = new boolean[size];
					for(int i=0;i<size;i++)
					{
						box[i] = contactsBox.get(i).getEmail();
						recordContactsBox[i] = false;
					}
					ab.setMultiChoiceItems(box, recordContactsBox, this);
					ab.setPositiveButton(getResources().getString(R.string.OK), this);
					ab.setNegativeButton(getResources().getString(R.string.no),null);
					contactsDialog = ab.show();
					// Routes the shared dialog callbacks to recordContactsBox instead of the
					// friend list.
					isContacts = true;
				}
				else
					Toast.makeText(this,getResources().getString(R.string.no_more_contacts_about_email), Toast.LENGTH_SHORT).show();
			}
			else
			{
				isContacts = true;
				contactsDialog.show();
			}
			break;
		case R.id.b_event_make_friends://recommend friends list
			sat = new SpotAsyncTask(this,sat);
			sat.execute(5);
			// The friend list uses the same multi-choice callback, so isContacts must be false for
			// checks to reach sat.friend_selected.
			isContacts = false;
			break;
		case R.id.b_event_make://then the user create time to join event
			if(isJoinMakeFromFavorite)
			{
				// Lets back on the confirm page return to the form through the first favorites
				// branch of onKeyDown.
				isJoinEventConfirmFromFavorite = true;
				Log.i("isJoinMakeFromFavorite", "" + isJoinMakeFromFavorite);
				Log.i("isJoinEventConfirmFromFavorite", "" + isJoinEventConfirmFromFavorite);
			}
			// Hands the current selections to the task before the confirm page is built; any of
			// them may still be null.
			sat.setContactsListData(contactsBox,recordContactsBox,msnCheckedBox);
			this.defineJoinEventMakeConfirm();
			isJoinEventMakeConfirm = true;
			isJoinEventMake = false;

			break;
		case R.id.b_event_make_add_friends://manual choice
			Log.i("ADDFriend", "OK");
			LayoutInflater inflater = LayoutInflater.from(this);
			View addFriend = inflater.inflate(R.layout.join_event_make_one_friend, null);
			ImageButton remove_invited_from_list = (ImageButton)addFriend.findViewById(R.id.remove_invited_from_list);
			remove_invited_from_list.setOnClickListener(this);
			// Each press appends another editable row; rows are removed through their own remove
			// button.
			invite_account_block = (LinearLayout)joinEventMake.findViewById(R.id.add_friend_list_block);
	        //手动输入
	        invite_account_block.addView(addFriend);
			break;
		case R.id.b_event_make_back://id for back to joinEventMake!
			setContentView(joinEventMake);
			isJoinEventMakeConfirm = false;
			isJoinEventMake = true;
			break;
		case R.id.b_event_make_confirm://id for confirm to send email
			sat = new SpotAsyncTask(this,sat);
			sat.execute(6);
			isContacts = false;
			break;
		case R.id.remove_invited_from_list:
			// Relies on the remove button's direct parent being the row's RelativeLayout.
			RelativeLayout ra = (RelativeLayout)v.getParent();
			if(invite_account_block != null)
				invite_account_block.removeView(ra);
			break;
		//My favorite button
		case R.id.DetailPhone:
			String bTelephone = currentChildDataDeail.get("ItemTelephone");
			// A number shorter than three characters is treated as missing, and a notice is shown
			// instead.
			if(bTelephone.length()<3){
				new AlertDialog.Builder(this)
				.setTitle("功能通知")
				.setMessage("本店家尚未提供電話號碼。")
				.setPositiveButton("確定",  new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
			}else{
				Uri telUri = Uri.parse("tel:"+bTelephone);
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call.
				Intent phoneIntent = new Intent(Intent.ACTION_DIAL,telUri);
				startActivity(phoneIntent);
			}
			break;
		case R.id.DetailCheckIn:
			// Without login, the Login result comes back through onActivityResult; with
			// isMyFavoriteAdd and isFavorite both false, that opens the event form.
			if(!isLogin)
			{
				isMyFavoriteAdd = false;//Do not let the favorite appear
				Intent next = new Intent(this, Login.class);
				next.setAction(Intent.ACTION_VIEW);
				startActivityForResult(next, 0);
				break;
			}

			if(isFromFavorite)//记录是通过我的最愛等入的事件创建
			{
				isJoinMakeFromFavorite = true;//记录为从我的最愛植入
				Log.i("isJoinMakeFromFavorite", "" + isJoinMakeFromFavorite);
			}
			defineJoinEventMake();
			sat.etEventMake2.setText(sat.user_current_date_input);
			sat.etEventMake3.setText(sat.user_current_title_input);
			isJoinEventMake = true;
			// Clearing these makes the next contacts press read the address book again, which
			// drops extra emails added earlier.
			if(contactsDialog!=null)//reset==null
			{
				//重新读取一次通讯录
				//所以邀请里面的多出来的邮件也会删除
				contactsDialog = null;
				recordContactsBox = null;
				contactsBox = null;
			}
			if(msnList!=null)//reset msn list
			{
				ListView lv = msnList.getListView();
				//reset by clear method
				Iterator<Map.Entry<Integer,String>> it = msnCheckedBox.entrySet().iterator();
				// Unchecks every index recorded in msnCheckedBox in the list view, the item and
				// the check array, before the map is cleared.
				while(it.hasNext())
				{
					Map.Entry<Integer,String> m = it.next();
					lv.setItemChecked(m.getKey(), false);
					msnBox.get(m.getKey()).setChecked(false);
					checkedMsnBox[m.getKey()] = false;
				}
				//清除等于清除索引，即你等于没法知道哪些点过的点
				if(msnCheckedBox!=null)
					msnCheckedBox.clear();
				msnList.getListView().clearChoices();
			}
			break;
		case R.id.DetailFavorite:
			if(isLogin)
			{
				// Adding sends the item ID through setFavorite with operation 8; otherwise
				// operation 10 runs on a new task that is not stored in sat.
				if(isMyFavoriteAdd)
				{
					for(Map.Entry<String, String> s:currentChildDataDeail.entrySet())
					{
						Log.i(s.getKey(),s.getValue());
					}
					sat = new SpotAsyncTask(this,sat);
			    	sat.setFavorite("",currentChildDataDeail.get("ItemID"));
			    	sat.execute(8);
				}
				else
				{
					new SpotAsyncTask(this,sat).execute(10);
				}
			}
			else
			{
				// isMyFavoriteAdd is left unchanged, so after login onActivityResult finishes the
				// add when it is true.
				Intent next = new Intent(this, Login.class);
				next.setAction(Intent.ACTION_VIEW);
				startActivityForResult(next, 0);
			}
			break;
		//select
		case R.id.spot_expendablelist_search_button:
			TextView t = (TextView)findViewById(R.id.spot_expendablelist_search_input);
			// The trimmed input becomes the query key, with type 0 marking a search, for operation
			// 3.
			bMother.putString("key", t.getText().toString().trim());
			//Type 0 for search
			bMother.putInt("type", 0);
			bMother.putInt("myIcon", currentIconResId);
			sat = new SpotAsyncTask(this,getResources().getString(R.string.loading),getWindow(),bMother);
			sat.execute(3);
			//set listener,when user click on item,e.x signal showing
			lookfor_list.setOnItemClickListener(this);
			lookfor_list.setOnScrollListener(this);
			showWorldByAR = (Button)findViewById(R.id.showWorldByAR);
			showWorldByAR.setOnClickListener(this);
			sat.isDataBottom = true;
			flipper.showNext();
			flipperIndex++;
			break;
		//Spot index ImageViews
		case R.id.spotIndexIVAR:
			// fromWhere 0 tells spotAR it was opened from the menu; showWorldByAR sends 1.
			Intent it = new Intent(tabSpot.this, spotAR.class);
			it.setAction(Intent.ACTION_VIEW);
			int fromWhere = 0;
			bMother.putInt("fromWhere", fromWhere);
			it.putExtras(bMother);
			startActivity(it);
			break;
		case R.id.spotIndexIVNearSpot:
			// isNotSort and isSort choose which back-key branch unwinds the pages for this path.
			isNotSort = true;
			this.showSpotIndexIVNearSpot();
			break;
		case R.id.spotIndexIVAllSpot:
        	isSort = true;
			this.showSpotIndexIVAllSpot();
			break;
		//MY FAVORITE Button
		case R.id.my_favorite_block:
			// After favorites load, isFromFavorite makes a later check-in record that it came from
			// favorites.
			if(isLogin)
			{
				//>>read http
				sat = new SpotAsyncTask(this,getResources().getString(R.string.process),getWindow(),bMother);
				sat.execute(9);
				isFromFavorite = true;
			}
			else
			{
				//>>Login page
				Intent next = new Intent(this, Login.class);
				next.setAction(Intent.ACTION_VIEW);
				startActivityForResult(next, 0);
				// Tells onActivityResult to load the favorites once login succeeds, not to add a spot.
				isFavorite = true;
				isMyFavoriteAdd = false;
			}
			break;

		case R.id.showWorldByAR:
			Intent next = new Intent(this, spotAR.class);
			fromWhere = 1;
			bMother.putInt("fromWhere", fromWhere);
			next.putExtras(bMother);
			startActivity(next);
			// Needs the current task's grandsonData to be set, or size() throws.
			Log.i("GrandsonData", sat.grandsonData.size() + "");
			break;
		}//END SWITCH
	}

	//ListenerList
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		switch(view.getId())
		{
		case R.id.spot_lookfor_list_lv:
			//index just past the last visible item
			this.visibleEnd = firstVisibleItem + visibleItemCount;
			break;
		}

	}
	//visibleEnd loading
	private int visibleEnd;

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch(view.getId())
		{
		case R.id.spot_lookfor_list_lv://flag auto call http loading
			// Loads more (operation 2) only when the list count equals visibleEnd, i.e. the last
			// row is visible, and scrolling has stopped; 20 rows with visibleEnd 20 triggers a
			// load.
			if((sat.listStore.getCount()==visibleEnd)&&(scrollState == SCROLL_STATE_IDLE))
			{
				//Call http loading async task
				sat = new SpotAsyncTask(this,sat);
				sat.execute(2);
			}
			break;
		}
	}
	//Response
	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this method; false means no route is drawn.
		return false;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		// Only RESULT_OK is handled and requestCode is ignored, so every login launch shares this
		// branch; isLogin is static and stays true afterwards.
		switch(resultCode)
		{
		case Activity.RESULT_OK:
			isLogin = true;
			Log.i("OK","OK");
	        // The branches run in order: a pending add is finished first, then a pending favorites
	        // load, and otherwise the event form opens for check-in.
	        if(isMyFavoriteAdd)
	        {
	        	for(Map.Entry<String, String> s:currentChildDataDeail.entrySet())
				{
					Log.i(s.getKey(),s.getValue());
				}
	        	sat = new SpotAsyncTask(this,sat);
		    	sat.setFavorite("",currentChildDataDeail.get("ItemID"));
		    	sat.execute(8);
	        }
	        else if (isFavorite)
	        {
	        	sat = new SpotAsyncTask(this,getResources().getString(R.string.process),getWindow(),bMother);
				sat.execute(9);
				isFavorite = false;
				//实现从我的最愛直接跳入选择页面
				isFromFavorite = true;
	        }
	        else
	        {
	        	// Set before the form opens, so the detail's favorite button adds again
	        	// afterwards.
	        	isMyFavoriteAdd = true;

				isJoinEventMake = true;
				defineJoinEventMake();
	        }
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The flipper belongs to this window; a recreated activity inflates its own.
		flipper = null;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// The picker's values are stored, then a 24-hour time picker opens on the current time,
		// and its result is appended in onTimeSet.
		this.year = year;
		month = monthOfYear;
		day = dayOfMonth;

		//time
		Calendar cal = Calendar.getInstance();
		TimePickerDialog tpd = new TimePickerDialog(
									this,this,
									cal.get(Calendar.HOUR_OF_DAY),
									cal.get(Calendar.MINUTE),
									true);
		tpd.show();
		// Writes the date first so that onTimeSet can append to it; month 0 is shown as 1.
		sat.etEventMake2.setText(year+"-"+(month+1)+"-"+day);
	}

	//Location passed in by the launching activity
	private static double latitude,longitude;

	@Override
	public void onClick(DialogInterface dialog, int which) {
    	// Only the contacts dialog's positive button has an effect here; it closes the dialog, and
    	// its checks are already stored.
    	if(isContacts)
    	{
    		contactsDialog.dismiss();
			isContacts = false;
    	}
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
    	// which is the row index, into recordContactsBox for contacts or into the task's
    	// friend_selected array for friends.
    	if(isContacts)
    	{
    		recordContactsBox[which] = isChecked;
    	}
    	else
    	{
    		sat.friend_selected[which] = isChecked;
    	}
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    	// Appends the time to the date text from onDateSet, padding minutes but not hours, e.g.
    	// hour 9 and minute 5 give " 9:05".
    	String time = sat.etEventMake2.getText().toString();
    	//pad minutes to two digits
    	String s = (("" + minute).length()==1)?"0" + minute:"" + minute;
		sat.etEventMake2.setText(time + " " + hourOfDay + ":" + s);
	}

	@Override
	public void afterRequestMsn(AlertDialog dialog, List<MsnItem> box,boolean[] cBox) {
			// Keeps the dialog so later MSN presses reshow it, and starts a new empty map of
			// checked indices.
			msnList = dialog;
			msnList.show();
			msnBox = box;
			msnCheckedBox = new HashMap<Integer,String>();
			checkedMsnBox = cBox;
	}

	@Override
	public void msnListOnClickConfirm(DialogInterface dialog, int which,
			List<MsnItem> box) {
		//这个暂时没用，在lv那边实现

	}

	@Override
	public void msnListItemOnClick(DialogInterface dialog, int which,boolean isChecked) {
		// Keeps the item flag and the index-to-email map in step; the map is what
		// setContactsListData passes on.
		msnBox.get(which).setChecked(isChecked);

		if(isChecked)
		{
			msnCheckedBox.put(which, msnBox.get(which).getEmail());
		}
		else
		{
			msnCheckedBox.remove(which);
		}
	}
	/**
	 * Set by the all-spot button; the back key uses it to unwind the sorted path.
	 */
	private boolean isSort = false;
	/**
	 * Set by the near-spot button; the back key uses it to unwind the unsorted path.
	 */
	private boolean isNotSort = false;
}
