/*
 * Shows the team's members as a vertical list: on creation the activity sets its layout, then
 * reads the members from TeamPref and inflates one row per member, with a thin gray bar after each
 * row. setRecordsInView rebuilds the list from scratch each time it runs, so the container never
 * keeps rows from an earlier call.
 */
package com.driver.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.driver.logic.get_data.team.TeamMember;
import com.driver.logic.get_data.team.TeamPref;

import java.util.ArrayList;

public class TeamMemberActivity extends Activity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.team_members_activity);
		
		setRecordsInView();
	}
	
	//设置团队成员列表内容
	private void setRecordsInView(){
		LinearLayout membersView = (LinearLayout)this.findViewById(R.id.team_member_list);
		//清空原有内容
		membersView.removeAllViews();
		//填入新内容
		ArrayList<TeamMember> teamMembers = TeamPref.getTeamMembers();
		// A null or empty member list leaves the container empty, with no rows and no separators.
		if(teamMembers != null && teamMembers.size() != 0){
			int size = teamMembers.size();
			TeamMember teamMember = null;
			for(int i=0; i<size; i++){
				teamMember = teamMembers.get(i);
				
				View itemView = builderItemView(teamMember);
				membersView.addView(itemView);
				
				//添加分隔view
				View seperateView = new LinearLayout(membersView.getContext());
				// Each separator is 5 pixels high and full width minus 20-pixel margins on both
				// sides, and one follows every row, the last one included.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 5);
				params.gravity = Gravity.CENTER;
				params.setMargins(20, 0, 20, 0);
				seperateView.setBackgroundColor(Color.rgb(225, 225, 225));
				seperateView.setLayoutParams(params);
				membersView.addView(seperateView);
			}
		}
	}
	
	//根据成员信息创建列表item view
	private View builderItemView(TeamMember member){
		// 从team_members_item.xml里获得一行的layout
		View view = this.getLayoutInflater().inflate(R.layout.team_members_item, null);
		TextView name = (TextView)view.findViewById(R.id.team_member_name);
		EditText phone = (EditText)view.findViewById(R.id.team_member_phone);
		TextView goodCmtRateView = (TextView)view.findViewById(R.id.team_member_goodCmtRate);

		name.setText(member.getDriverName());
		phone.setText(member.getDriverPhone());
		// The rate is shown after a fixed label and turned into text by string concatenation.
		goodCmtRateView.setText("好评率："+member.getGoodCmtRate());
		return view;
	}
}
