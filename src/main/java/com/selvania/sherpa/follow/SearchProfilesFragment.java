/*
 * Collects search criteria and turns them into a Parse query on the Profile class for a
 * ProfilesListFragment to run. The criteria are free text, five skill-level checkboxes and three
 * rider-type checkboxes. Either submit button hides the soft keyboard, builds the query from the
 * current widget state and pushes the results screen on the current tab. buildQuery ORs two
 * subqueries that differ only in the text field matched, a search copy of the display name in one
 * and of the username in the other.
 */
package com.selvania.sherpa.follow;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;
import com.selvania.sherpa.Log;
import com.selvania.sherpa.R;
import com.selvania.sherpa.SherpaApplication;
import com.selvania.sherpa.SherpaFragment;
import com.selvania.sherpa.profile.ProfilesListFragment;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import de.minonor.persistentfragmenttabs.tabsframework.TabInfo;

import java.util.ArrayList;
import java.util.List;

public class SearchProfilesFragment extends SherpaFragment {

	CheckBox beginnerCheckbox;
    CheckBox intermediateCheckbox;
    CheckBox advancedCheckbox;
    CheckBox expertCheckbox;
    CheckBox terrainCheckbox;
    CheckBox skierCheckbox;
    CheckBox boarderCheckbox;
    CheckBox otherCheckbox;
    EditText searchText;
    Button submitButton;
    Button submitButton2;

	/**
	 * The context goes through the inherited static setContext before the instance is created.
	 */
	public static SherlockFragment newInstance(Context context) {

    	setContext(context);
        SearchProfilesFragment f = new SearchProfilesFragment();


        return f;
    } 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		((SherpaApplication)getActivity().getApplication()).trackCurrentScreen("Find People Screen"); 
		
		View rootView = inflater.inflate(R.layout.fragment_search_profiles, container, false);
	
		beginnerCheckbox = (CheckBox)rootView.findViewById(R.id.beginner_checkbox);
		intermediateCheckbox = (CheckBox)rootView.findViewById(R.id.intermediate_checkbox);
		advancedCheckbox = (CheckBox)rootView.findViewById(R.id.advanced_checkbox);
		expertCheckbox = (CheckBox)rootView.findViewById(R.id.expert_checkbox);
		terrainCheckbox = (CheckBox)rootView.findViewById(R.id.terrain_checkbox);
		skierCheckbox = (CheckBox)rootView.findViewById(R.id.skier_checkbox);
		boarderCheckbox = (CheckBox)rootView.findViewById(R.id.boarder_checkbox);
		otherCheckbox = (CheckBox)rootView.findViewById(R.id.other_checkbox);
		searchText = (EditText)rootView.findViewById(R.id.search_text);
		
		submitButton = (Button)rootView.findViewById(R.id.submit_button);
		submitButton.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View view){
				hideKeyboard();
				processSearch();
			}
		});
		
		// Both buttons do the same thing. The keyboard is hidden first, using the search field's
		// window token.
		submitButton2 = (Button)rootView.findViewById(R.id.submit_button2);
		submitButton2.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View view){
				hideKeyboard();
				processSearch();
			}
		});
		
		return rootView;
	}
	
	private void hideKeyboard() {   
		InputMethodManager imm = (InputMethodManager)SherpaApplication.getApp().getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
	}
	
	private void processSearch(){
   		 // The query is built when a button is pressed, so it captures the checkbox and text state
   		 // at that moment; later edits on this screen don't change the pushed results.
   		 TabInfo tab = getTabStack().getCurrentTabInfo();
   		 SherlockFragment fragment = ProfilesListFragment.newInstance(getActivity());
   	                  
   		 ((ProfilesListFragment) fragment).setQuery(buildQuery());
   		((ProfilesListFragment) fragment).setTitle("Search Results");
   		 getTabStack().pushFragment(tab, fragment);
	}
	
	private ParseQuery buildQuery(){
	    // whereContains is a case-sensitive substring match, so the term is lowercased before use.
	    String searchTerm = searchText.getText().toString().toLowerCase();
		ArrayList<String> skillLevelCheckedNames = new ArrayList<String>();
		ArrayList<String> skillLevelUnCheckedNames = new ArrayList<String>();
		// Each checkbox goes into the checked or unchecked list for its group. Only the checked
		// lists feed the query below.
		if(beginnerCheckbox.isChecked())
			skillLevelCheckedNames.add("beginner");
		else
			skillLevelUnCheckedNames.add("beginner");
	    
		if(intermediateCheckbox.isChecked())
			skillLevelCheckedNames.add("intermediate");
		else
			skillLevelUnCheckedNames.add("intermediate");
	    
		if(advancedCheckbox.isChecked())
			skillLevelCheckedNames.add("advanced");
		else
			skillLevelUnCheckedNames.add("advanced");
	    
		if(expertCheckbox.isChecked())
			skillLevelCheckedNames.add("expert");
		else
			skillLevelUnCheckedNames.add("expert");
	    
		if(terrainCheckbox.isChecked())
			skillLevelCheckedNames.add("terrain");
		else
			skillLevelUnCheckedNames.add("terrain");
	    
		ArrayList<String> riderTypeCheckedNames = new ArrayList<String>();
		ArrayList<String> riderTypeUnCheckedNames = new ArrayList<String>();
	    
		if(skierCheckbox.isChecked())
			riderTypeCheckedNames.add("skier");
		else
			riderTypeUnCheckedNames.add("skier");
	    
		if(boarderCheckbox.isChecked())
			riderTypeCheckedNames.add("boarder");
		else
			riderTypeUnCheckedNames.add("boarder");
	    
		if(otherCheckbox.isChecked())
			riderTypeCheckedNames.add("other");
		else
			riderTypeUnCheckedNames.add("other");
	    
	    //match either the display name or the username
		ParseQuery<ParseObject> nameQuery = ParseQuery.getQuery("Profile");
		ParseQuery<ParseObject> usernameQuery = ParseQuery.getQuery("Profile");
		
		// An empty group adds no constraint, so with no skill level ticked every profile matches
		// on skill level rather than none. With beginner and expert ticked, both subqueries
		// require skill_level in [beginner, expert].
		if(skillLevelCheckedNames.size() > 0){
			nameQuery.whereContainedIn("skill_level", skillLevelCheckedNames);
			usernameQuery.whereContainedIn("skill_level", skillLevelCheckedNames);
		}
		if(riderTypeCheckedNames.size() > 0){
			nameQuery.whereContainedIn("rider_type", riderTypeCheckedNames);
			usernameQuery.whereContainedIn("rider_type", riderTypeCheckedNames);
		}
		// With an empty term both subqueries are identical, so the OR returns the same profiles as
		// either one alone. Example: the term "Al" with only skier ticked gives rider_type in
		// [skier] and name_for_search containing "al", OR the same constraints with
		// username_for_search.
		if(searchTerm.length() > 0){
			nameQuery.whereContains("name_for_search", searchTerm);
			usernameQuery.whereContains("username_for_search", searchTerm);
		}
		

		
		// Parse's OR combines whole queries, so each subquery must carry every shared constraint.
		// Inactive profiles and those with profile_type "trigger" are excluded from both.
		nameQuery.whereEqualTo("active", true);
		usernameQuery.whereEqualTo("active", true);

		nameQuery.whereNotEqualTo("profile_type", "trigger");
		usernameQuery.whereNotEqualTo("profile_type", "trigger");
		
		
		List<ParseQuery<ParseObject>> subQueries = new ArrayList<ParseQuery<ParseObject>>();
		subQueries.add(nameQuery);
		subQueries.add(usernameQuery);

		ParseQuery<ParseObject> mainQuery;
	    
	    mainQuery = ParseQuery.or(subQueries);

	    Log.i("SearchProfilesFragment", "QUERY STRING = " + mainQuery.toString());
		return mainQuery;
	}
	
	/**
	 * Builds a text predicate from attribute, operator and identifier terms inside parentheses.
	 * The terms are joined by OR, or by AND when the operator is "!=" ignoring case. Traced with
	 * identifiers [beginner, expert], "=" and "skill_level": i = 0 gives "(skill_level =
	 * beginner", and i = 1 appends " OR skill_level = 'expert'" followed by ")". An empty list
	 * returns the empty string.
	 */
	private String buildPredicateString(ArrayList<String> identifiers, String operator, String attribute)
	{
	    String subPredicateString = "";
	    String andOr = "OR";
	    if(operator.equalsIgnoreCase("!="))
	        andOr = "AND";
	    
        for (int i = 0; i < identifiers.size(); i++) {
        	String identifier = identifiers.get(i);
            String conditional;
            if(i == 0)
                conditional = "(" + attribute + (" " + operator) + (" " +  identifier);
            else
                conditional =  " " + andOr + ((" " + attribute) + (" " + (operator + (" '" + (identifier + "'")))));
            
            subPredicateString = (subPredicateString + conditional);
            
            if(i == (identifiers.size() - 1))
                subPredicateString = (subPredicateString + ")");
        }
	    
	    return subPredicateString;
	}
	
}
