package com.velvera.threesixtyus.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.facebook.Session;
import com.velvera.threesixtyus.R;
import com.velvera.threesixtyus.ThreesixtyusApp;
import com.velvera.threesixtyus.tasks.TipTask;

/**
 * Dialog for writing a tip. The text reaches the host only when the session is open and the text
 * is not empty.
 */
public class TipDialogFragment extends SherlockDialogFragment {
	/* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface TipDialogListener {
        public void onDialogPositiveClick(SherlockDialogFragment dialog,String description);
    }
    public ThreesixtyusApp opa;
    TipDialogListener mListener;
    private Session session;
    EditText edtLeaveTip;
    View v;
    TipTask tipTask;
    // Override the Fragment.onAttach() method to instantiate the TipDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the TipDialogListener so we can send events to the host
            mListener = (TipDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement TipDialogListener");
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
    	opa = (ThreesixtyusApp)getActivity().getApplicationContext();
    	// The session is captured when the dialog is built; its state is checked only when submit
    	// is pressed.
    	session = Session.getActiveSession();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        v = getActivity().getLayoutInflater().inflate(R.layout.custom_post_tip_dialog,null);
        edtLeaveTip = (EditText)v.findViewById(R.id.edtLeaveTip);
        builder.setView(v)
        // Add action buttons
               .setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
       				 	// The keyboard is hidden first, on every outcome, before any toast or
       				 	// callback.
       				 	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
       				 
       				   if(!session.isOpened()){
       					Toast.makeText(getSherlockActivity(), "Please login", Toast.LENGTH_SHORT).show();
       	              } else if(edtLeaveTip.getText().toString().matches("")) {
       	            	  Toast.makeText(getSherlockActivity(), "You did not enter any tip", Toast.LENGTH_SHORT).show();
       	              } else {
                        // Send the positive button event back to the host activity
                        mListener.onDialogPositiveClick(TipDialogFragment.this,edtLeaveTip.getText().toString());
       	              }
                   }
               })
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   // cancel rather than dismiss, so the fragment's cancel handling runs.
                	   getDialog().cancel();
                   }
               });      
        // AlertDialog buttons close the dialog after onClick, so a rejected tip also closes it
        // after its toast.
        return builder.create();
    }


}
