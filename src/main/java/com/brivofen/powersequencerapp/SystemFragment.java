/*
 * Shows and edits the device id kept in DefData.SysData, shows the version text and links to the
 * agreement and privacy pages. onActivityCreated wires the views and listeners, fills the labels,
 * then reapplies the background and copies the stored id into the edit field. An edited id is
 * capped at 16 and stored in DefData.SysData first. It is then sent through
 * ManageClientConServer.msg when that object exists, so the command carries the new id. Views are
 * looked up on the host activity, whose layout must already contain them.
 */
package com.brivofen.powersequencerapp;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivofen.powersequencerapp.comunicate.ManageClientConServer;
import com.brivofen.powersequencerapp.struct.DefData;

public class SystemFragment extends Fragment {
    private RelativeLayout Relative = null;
    private TextView txtdeviceid = null;
    private EditText edtDeviceID = null;
    private TextView txtversion = null;
    private TextView txtappversion = null;
    private TextView txtAgreements = null;
    private TextView txtPrivacyPolicy = null;

    public static SystemFragment newInstance() {
        SystemFragment systemfragment = new SystemFragment();
        return systemfragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_system_fragment, container, false);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The order matters: InitText and InitData use the views InitControl assigns, and their
        // null checks make them do nothing if it has not run.
        InitControl();
        InitText();
        InitData();
    }

    public void InitControl(){
        Relative = getActivity().findViewById(R.id.Relativesys);
        txtdeviceid    = getActivity().findViewById(R.id.txtdeviceid);
        edtDeviceID = getActivity().findViewById(R.id.editdeviceid);
        edtDeviceID.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: typing "20" caps the value at 16, and setText re-enters this callback
                // synchronously. The nested pass stores 16 and calls ModifyDeviceId. The outer
                // pass then finds 16 already stored and skips the write.
                String str = edtDeviceID.getText().toString();
                if(!str.isEmpty()){
                    int value = Integer.parseInt(str);
                    if(value>16){
                        str = String.format("%d",16);
                        value = 16;
                        edtDeviceID.setText(str.toCharArray(),0,str.length());
                    }
                    // Storing the value before ModifyDeviceId is required, because that method
                    // reads the id back from DefData.SysData to build the command.
                    if(value != (int) DefData.SysData.getDeviceid()) {
                        DefData.SysData.setDeviceid((byte) value);
                        ModifyDeviceId();
                    }
                }
            }
        });
        txtversion    = getActivity().findViewById(R.id.txtversion);
        txtappversion = getActivity().findViewById(R.id.txtappversion);

        // The background image follows DefData.nProducttype: 1, 2 and 3 each pick their own image,
        // and any other value falls back to the default.
        if(1 == DefData.nProducttype){
            Relative.setBackgroundResource(R.mipmap.totallbg1_hmaudio);
        }else if(2 == DefData.nProducttype){
            Relative.setBackgroundResource(R.mipmap.totallbg1_koer);
        }else if(3 == DefData.nProducttype) {
            Relative.setBackgroundResource(R.mipmap.totallbg1_tkt);
        }else{
            Relative.setBackgroundResource(R.mipmap.totallbg1);
        }
        txtAgreements    = getActivity().findViewById(R.id.txtAgreements);
        txtAgreements.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        txtAgreements.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both links open the same activity; this static flag, set before launch, is true
                // for agreements and false for the privacy policy.
                AgreementsActivity.bFlag = true;
                Intent intent = new Intent( getActivity(), AgreementsActivity.class);
                startActivity(intent);
            }
        });
        txtPrivacyPolicy = getActivity().findViewById(R.id.txtPrivacyPolicy);
        txtPrivacyPolicy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        txtPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AgreementsActivity.bFlag = false;
                Intent intent = new Intent( getActivity(), AgreementsActivity.class);
                startActivity(intent);
            }
        });
    }


    private void ModifyDeviceId(){
        // With no connection object, the new id stays only in DefData.SysData and no command is
        // built.
        if(null != ManageClientConServer.msg) {
            ManageClientConServer.msg.WriteData(DefData.SysData.getDeviceid(),MsgData.PC_WRITE_ID,MsgData.DATA_TYPE_SYSTEM,(byte) 0x00,(byte) 0x00,MsgData.SYS_DATA_DEVICE_ID);
        }
    }

    public void  InitText(){
        // Only txtdeviceid is tested; the remaining views are assumed to have been found with it.
        if( null != txtdeviceid) {
            txtdeviceid.setText(R.string.device_id_str);
            txtversion.setText(R.string.version_str);
            txtPrivacyPolicy.setText(R.string.privacy_policy_one_str);
            txtAgreements.setText(R.string.user_agreement_str);
            txtappversion.setText(DefData.strVersion);
        }
    }

    public void  InitData(){
        if( null != edtDeviceID) {
            // Repeats the background choice from InitControl, so calling InitData again after
            // nProducttype changes refreshes the image.
            if(1 == DefData.nProducttype){
                Relative.setBackgroundResource(R.mipmap.totallbg1_hmaudio);
            }else if(2 == DefData.nProducttype){
                Relative.setBackgroundResource(R.mipmap.totallbg1_koer);
            }else if(3 == DefData.nProducttype) {
                Relative.setBackgroundResource(R.mipmap.totallbg1_tkt);
            }else{
                Relative.setBackgroundResource(R.mipmap.totallbg1);
            }
            // Setting the text fires the watcher. Because the text equals the stored id, nothing
            // is written. The exception is a stored id above 16, which the watcher caps, stores
            // and sends.
            String str = String.format("%d",DefData.SysData.getDeviceid());
            edtDeviceID.setText(str.toCharArray(),0,str.length());
        }
    }
}
