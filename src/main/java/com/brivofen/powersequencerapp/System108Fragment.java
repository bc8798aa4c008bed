/*
 * Lets the user view and edit the device id kept in DefData.SysData108, shows the version text and
 * opens the agreement or privacy page. After the layout is inflated, onActivityCreated wires the
 * views and listeners, then fills the labels, then loads the stored id into the edit field. An
 * edited id is capped at 16 and stored. It is then sent through the shared
 * ManageClientConServer.msg when that object exists. Views are looked up on the host activity, so
 * its layout must already contain them.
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

public class System108Fragment extends Fragment {
    private RelativeLayout Relative = null;
    private TextView txtdeviceid = null;
    private EditText edtDeviceID = null;
    private TextView txtversion = null;
    private TextView txtappversion = null;
    private TextView txtAgreements = null;
    private TextView txtPrivacyPolicy = null;

    public static System108Fragment newInstance() {
        System108Fragment systemfragment = new System108Fragment();
        return systemfragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_system108_fragment, container, false);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // InitControl must run first, because InitText and InitData only touch views that it
        // assigns. Their null checks skip all of their work if it has not run.
        InitControl();
        InitText();
        InitData();
    }

    public void InitControl(){
        Relative = getActivity().findViewById(R.id.Relativesys108);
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
                // Example: typing "25" caps the value at 16, and setText re-enters this callback
                // synchronously. The nested pass stores 16 and sends it if it differs from the
                // stored id. The outer pass then finds 16 already stored and sends nothing.
                String str = edtDeviceID.getText().toString();
                if(!str.isEmpty()){
                    int value = Integer.parseInt(str);
                    if(value>16){
                        str = String.format("%d",16);
                        value = 16;
                        edtDeviceID.setText(str.toCharArray(),0,str.length());
                        // Moves the cursor to the end of the replaced text so that further typing
                        // appends to it.
                        edtDeviceID.setSelection(str.length());
                    }
                    // Comparing with the stored id keeps InitData's own setText, which writes back
                    // the stored value, from sending a command.
                    if(value != (int) DefData.SysData108.getDeviceid())
                        ModifyDeviceId((byte) value);
                }
            }
        });
        txtversion    = getActivity().findViewById(R.id.txtversion);
        txtappversion = getActivity().findViewById(R.id.txtappversion);

        // The background image is chosen by DefData.nProducttype: the values 1, 2 and 3 each have
        // their own image, and any other value gets the default.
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
                // One activity serves both links; this static flag, set before launch, is true
                // here and false for the privacy link.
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

    private void ModifyDeviceId(byte value){
        // Captures the old id before overwriting it, so the command goes out addressed with the
        // previous id while the new one is already stored. With no connection object, only the
        // local value changes.
        byte DeviceId = DefData.SysData108.getDeviceid();
        DefData.SysData108.setDeviceid(value);
        if(null != ManageClientConServer.msg) {
            ManageClientConServer.msg.WriteData108(DeviceId,DefData.CurProduct,MsgData.CMD_SYSTEM_SETTING,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x03);
        }
    }

    public void  InitText(){
        // Only txtdeviceid is checked; the other views are assumed to have been found alongside
        // it.
        if( null != txtdeviceid) {
            txtdeviceid.setText(R.string.device_id_str);
            txtversion.setText(R.string.version_str);
            txtPrivacyPolicy.setText(R.string.privacy_policy_one_str);
            txtAgreements.setText(R.string.user_agreement_str);
            txtappversion.setText(DefData.strVersion);
            txtappversion.setText(DefData.strVersion);
        }
    }

    public void  InitData(){
        if( null != edtDeviceID) {
            // Setting the text fires the watcher. A stored id of 16 or less matches the parsed
            // value, so nothing is sent.
            String str = String.format("%d",DefData.SysData108.getDeviceid());
            edtDeviceID.setText(str.toCharArray(),0,str.length());
        }
    }
}
