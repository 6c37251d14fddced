/*
 * Lets the user build a set of tags for a dream and returns them to the caller. Each keystroke in
 * tag_input rebuilds a suggestion list: the typed text offered as a person tag and as a generic
 * tag, a separator, then matching stored tags and matching Facebook friends, both loaded from
 * DreamService when the binding connects. Tapping a suggestion adds a TagView button to the
 * horizontal strip and records the tag in selectedTags under that button's toString key. The same
 * key is used to drop the tag by touch or by deleting on an empty input. The add button copies
 * every selected tag into the result intent.
 */
package com.lanvilia.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvilia.design.DrawableManager;
import com.lanvilia.design.TagEditText;
import com.lanvilia.design.TagView;
import com.lanvilia.gson.FacebookFriends;
import com.lanvilia.gson.Tags;
import com.lanvilia.libs.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AddTagActivity extends GeneralActivity {
    private static final String TAG = "Dream." + AddTagActivity.class.getSimpleName();

    private Context context;
    private LinearLayout lists_container;
    private ListView tag_suggested;
    private HorizontalScrollView tag_scroll_list;
    private InputMethodManager imm;
    private TagEditText tag_input;
    private LinearLayout tag_list;
    private DrawableManager drawableManager;
    private View lastTagView;
    /**
     * Set each time a tag button is added and not cleared in this class. The delete handler reads
     * them only as a sign that a tag has been added since the screen opened.
     */
    private String lastTagKey;

    private Typeface LanviliaFont;

    private DreamService dreamService;
    /**
     * Friends by ID. Facebook-friend suggestions carry only the ID in their data, and the adapter
     * and click handler look the name and picture up here.
     */
    private Map<String, FacebookFriends> facebookFriendsMapByID = new HashMap<String, FacebookFriends>();
    /**
     * Empty until the service connects, so early keystrokes get only the person, generic and
     * separator rows.
     */
    private ArrayList<Tags> tagApiList = new ArrayList<Tags>();
    private ArrayList<Tags> listSuggestedTags = new ArrayList<Tags>();
    private TagsListAdapter adapterSuggestedTags;
    /**
     * Keyed by the tag button's toString, so two buttons for the same text are kept as separate
     * entries.
     */
    private Map<String, Tags> selectedTags = new HashMap<String, Tags>();

    private Intent data = new Intent();
    /**
     * One LayoutParams instance shared by every tag button: 28 dp high, with 3 dp right and bottom
     * margins.
     */
    private LinearLayout.LayoutParams lpTagBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        disableExitAnimation(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_tag);

        context = getApplicationContext();
        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        drawableManager = new DrawableManager(context);
        Intent i = new Intent(getApplicationContext(), DreamService.class);
        // Started as well as bound, so the service keeps running after onDestroy unbinds it.
        startService(i);
        bindService(i, dreamServiceConnection, Context.BIND_AUTO_CREATE);

        lists_container = (LinearLayout) findViewById(R.id.lists_container);
        tag_suggested = (ListView) findViewById(R.id.tag_suggested);
        tag_input = (TagEditText) findViewById(R.id.tag_input);
        tag_list = (LinearLayout) findViewById(R.id.tagnew_list);
        tag_scroll_list = (HorizontalScrollView) findViewById(R.id.tag_scroll_list);

        LanviliaFont = Typeface.createFromAsset(getAssets(), "lanvilia_icons.ttf");

        //sets a listener to the tag_input variable
        tag_input.setOnTagEditTextListener(new TagEditText.OnTagEditTextListener(){
            @Override
            public void onTagTextDeletePress(View view) {
                // Fires only when the input is already empty, so the delete key erases text first
                // and removes chips afterwards. The last child's toString is the same key the
                // click handler stored, so the map and the strip stay in step.
                if((tag_input.getText().length()<=0) & (lastTagKey!=null) & (lastTagView!=null)){
                    if(tag_list.getChildAt(tag_list.getChildCount() - 1) != null){
                        selectedTags.remove(tag_list.getChildAt(tag_list.getChildCount() - 1).toString());
                        tag_list.removeView(tag_list.getChildAt(tag_list.getChildCount() - 1));
                    }
                }
            }
        });
        tag_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Also runs when a tag is picked and the input is reset to "". The panel is then
                // hidden, and the list is rebuilt with empty person and generic rows.
                String inputString = tag_input.getText().toString().trim();

                if(inputString.trim().length()>0){
                    lists_container.setVisibility(LinearLayout.VISIBLE);
                }else{
                    lists_container.setVisibility(LinearLayout.GONE);
                }

                // The adapter was built on listSuggestedTags, so both are cleared before the list
                // is refilled.
                listSuggestedTags.clear();
                adapterSuggestedTags.clear();

                Tags newPersonTag;
                newPersonTag = new Tags();
                newPersonTag.setData(inputString);
                newPersonTag.setType("person");
                // The typed text always comes first, at index 0 as a person and at index 1 as a
                // generic tag. The null at index 2 makes getView draw a separator. Typing "ann",
                // for example, gives [person ann, generic ann, separator, matches...].
                listSuggestedTags.add(newPersonTag);

                Tags newGenericTag;
                newGenericTag = new Tags();
                newGenericTag.setData(inputString);
                newGenericTag.setType("generic");
                listSuggestedTags.add(newGenericTag);
                listSuggestedTags.add(null);

                boolean isFacebooFriend;
                // Stored tags of either Facebook-friend spelling are skipped, because friends are
                // listed from facebookFriendsMapByID below instead.
                for(Tags tag : tagApiList){
                    if(tag != null){
                        isFacebooFriend = tag.getType().equals("facebook-friend") ? true : false;
                        isFacebooFriend = isFacebooFriend | (tag.getType().equals("facebookFriend") ? true : false);
                        if(isFacebooFriend){
                            continue;
                        }

                        if(tag.isLike(inputString,1)){
                            listSuggestedTags.add(tag);
                        }
                    }
                }

                Tags tag;
                Map.Entry fbEntry;
                FacebookFriends friend;
                Iterator it = facebookFriendsMapByID.entrySet().iterator();
                while (it.hasNext()) {
                    fbEntry = (Map.Entry)it.next();

                    friend = (FacebookFriends) fbEntry.getValue();

                    if((friend!=null) & friend.isLike(inputString, 1)){
                        // A friend becomes a facebook-friend tag whose data is the friend's ID,
                        // not the name.
                        tag = new Tags();
                        tag.setType("facebook-friend").setData(friend.getID());
                        listSuggestedTags.add(tag);
                    }
                }

                // Sets the adapter again and then signals the change, so the list view redraws
                // from the refilled list.
                tag_suggested.setAdapter(adapterSuggestedTags);
                adapterSuggestedTags.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //sets the focus on the tag_input variable
        tag_input.requestFocus();
        // Deferred 50 ms through the view's queue so the soft keyboard request runs after onCreate
        // has returned.
        tag_input.postDelayed(new Runnable() {
            @Override
            public void run() {
                imm.showSoftInput(tag_input, 0);
            }
        }, 50);

        // Assigned after the text watcher is registered. The watcher only fires on later text
        // changes, by which time the adapter exists.
        adapterSuggestedTags = new TagsListAdapter(this, listSuggestedTags);

        lpTagBtn = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Util.dp2px_round(28, context));
        lpTagBtn.setMargins(0, 0, Util.dp2px_round(3, context), Util.dp2px_round(3, context));
    }

    @Override
    protected void onDestroy() {
        unbindService(dreamServiceConnection);

        //closes the keyboard when activity is closed
        InputMethodManager imm = (InputMethodManager)getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of whatever view has focus at teardown to close the keyboard.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        super.onDestroy();
    }

    @Override
    protected int getActionBarLayoutId() {
        return R.layout.actionbar_add_tag;
    }

    @Override
    public void onActionBarButtonClick(View view) {
        if(view.getId() == R.id.btn_add){
            // Each selected tag goes into the result intent as its own extra, keyed by its
            // button's toString.
            for(String key : selectedTags.keySet()){
                data.putExtra(key, selectedTags.get(key));
            }
            setResult(AddDreamActivity.REQUEST_CODE_ADD_TAG, data);
            finish();
        }else{
            super.onActionBarButtonClick(view);
        }
    }

    private ServiceConnection dreamServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            dreamService = ((DreamService.DreamServiceBinder) binder).getService();
            // Fills the data used for suggestions once the binder arrives. Nothing is cleared on
            // disconnect.
            tagApiList = new ArrayList<Tags>(Arrays.asList(dreamService.getTagslist()));
            for(FacebookFriends friend : dreamService.getFacebookFriends()){
                facebookFriendsMapByID.put(friend.getID(), friend);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };


    /**
     * Draws suggestion rows from the same list the text watcher fills. A null entry becomes a
     * separator row, and any other entry becomes a tappable row with an icon and a label.
     */
    public class TagsListAdapter extends ArrayAdapter<Tags> {
        private LayoutInflater inflater;
        private ArrayList<Tags> listTags;

        public TagsListAdapter(Activity context, ArrayList<Tags> list) {
            super(context, R.layout.list_add_tags, list);

            listTags = list;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int row, View convertView, ViewGroup parent) {
            View rowView;

            if(listTags.get(row) == null){//IF the list item is null, it shows the separator
                rowView = inflater.inflate(R.layout.list_added_tags_separator, null);
            }else{//if not null then shows the tag name
                rowView = inflater.inflate(R.layout.list_add_tags, null);

                final Tags currentTag = listTags.get(row);

                TextView tagName = (TextView) rowView.findViewById(R.id.tag_name);
                ImageView tagIco = (ImageView) rowView.findViewById(R.id.tag_ico);
                TextView tagIcoFont = (TextView) rowView.findViewById(R.id.tag_icofont);
                tagIcoFont.setTypeface(LanviliaFont);

                boolean isEqual;//logical test auxiliary variable

                // Setting the right icons depending on the tag's type
                isEqual = currentTag.getType().equalsIgnoreCase("person");
                if(isEqual) {
                    tagIco.setImageResource(R.drawable.ico_tag_person);
                }

                // Facebook friends use the person icon first, then the friend's picture loaded
                // through DrawableManager. Their label is the friend's name looked up by the ID in
                // the tag's data. Other types show their data text.
                isEqual = currentTag.getType().equalsIgnoreCase("facebook-friend");
                if(isEqual){
                    tagIco.setImageResource(R.drawable.ico_tag_person);

                    FacebookFriends friend = facebookFriendsMapByID.get(currentTag.getData());
                    drawableManager.setDrawable(friend.getPicture(), tagIco);
                    tagName.setText(friend.getName());
                }else{
                    tagName.setText(currentTag.getData());
                }

                isEqual = currentTag.getType().equalsIgnoreCase("symbol");
                if(isEqual) {
                    String glyphCode;
                    glyphCode = currentTag.getGlyphCode();
                    // The glyph code is a decimal string. It is parsed to an int and cast to one
                    // char, which is shown in the icon font set on tagIcoFont.
                    int glyph = Integer.valueOf(glyphCode);
                    String letter = Character.toString((char)glyph);
                    tagIcoFont.setText(letter);
                }

                //sets a listener on the current tag list item
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //creates a new tag button for the selected tag
                        final TagView tagBtn = new TagView(getApplicationContext());

                        //change the fields
                        if(currentTag.getType().equals("facebook-friend")){
                            FacebookFriends friend = facebookFriendsMapByID.get(currentTag.getData());
                            tagBtn.setText(friend.getName());
                        }else{
                            tagBtn.setText(currentTag.getData());
                        }

                        tagBtn.setTextColor(Color.rgb(150, 150, 150));
                        tagBtn.setLineSpacing(1, 1);
                        tagBtn.setBackgroundResource(R.drawable.shape_white_oval);

                        // The chip's toString serves as its key in selectedTags. The delete
                        // handler rebuilds it from the last child, so the two must match.
                        final String currentKey = tagBtn.toString();
                        lastTagKey = currentKey;
                        lastTagView = tagBtn;

                        // Person tags get the user icon with 14 by 13 dp bounds, drawn to the left
                        // of the text.
                        if (currentTag.getType().equalsIgnoreCase("person")) {
                            Drawable img = getContext().getResources().getDrawable( R.drawable.ico_user);
                            img.setBounds( 0, 0,  Util.dp2px_round(14, context),  Util.dp2px_round(13, context));
                            tagBtn.setCompoundDrawables( img, null, null, null);
                        }

                        //changes the margins and padding of the current tags
                        tagBtn.setLayoutParams(lpTagBtn);
                        tagBtn.setPadding(Util.dp2px_round(4, context),0, Util.dp2px_round(4, context),0);
                        tagBtn.setTextSize(13);

                        // A tap only restyles the chip as selected: gray oval, 3 dp padding, light
                        // text. Removal happens in the touch listener below.
                        tagBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View btnView) {
                                ((TagView)btnView).setBackgroundResource(R.drawable.shape_gray_oval);
                                ((TagView)btnView).setPadding(Util.dp2px_round(3, context), 0, Util.dp2px_round(3, context), 0);
                                ((TagView)btnView).setTextColor(Color.rgb(250, 250, 250));
                                ((TagView)btnView).setLineSpacing(1, 1);
                            }
                        });

                        // Removes the chip's entry and view, then focuses the new last chip if any
                        // remain.
                        tagBtn.setOnTagTouchListener(new TagView.OnTagTouchListener() {
                            @Override
                            public void onTagTouch(View btnView) {
                                //once the btn is clicked, removes from parent
                                selectedTags.remove(currentKey);
                                tag_list.removeView(btnView);

                                //check the last item in the scroll list and focus, if exists, on it.
                                if(tag_list.getChildAt(tag_list.getChildCount() - 1) != null){
                                    tag_list.getChildAt(tag_list.getChildCount() - 1).requestFocus();
                                }
                            }
                        });

                        //add the tag button to the horizontal scroll layout
                        tag_list.addView(tagBtn);
                        //resets the text on tag_input value
                        tag_input.setText("");

                        // Delayed 100 ms so the strip scrolls to its right end after the new chip
                        // has been added, then focus goes back to the input.
                        tag_scroll_list.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tag_scroll_list.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                                tag_input.requestFocus();
                            }
                        }, 100);

                        // Recorded last, after the chip is on screen and the input has been reset.
                        selectedTags.put(currentKey, currentTag);
                    }
                });
            }

            return rowView;
        }
    }
}
