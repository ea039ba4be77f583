/*
 * Shows the details of one account in a profile layout and links the account type and status rows
 * to other screens. The account is held only until it has been bound. If it is set before the view
 * exists, onCreateView binds it; if it is set later, the next onResume binds it. After either, the
 * field is cleared so the same data is not bound twice.
 */
package app.account2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.signaltronik.R;
import com.w38s.VerificationsActivity;

import models.Account;
import data.AppSession;

public class AccountProfileFragment extends Fragment {

	/**
	 * Pending account, non-null only between setAccount and the next bind.
	 */
	Account account;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.account_profile_fragment, container, false);

		// This click listener is attached even when no account has been bound.
		view.findViewById(R.id.jenisAkunLayout).setOnClickListener(view2 -> openAccountType(view2));

		// If the account was set before the view existed, it is bound here. Clearing it stops onResume
		// from binding it again.
		if (account != null) {
			bindProfile(view);
			account = null;
		}

		return view;
	}

	/**
	 * Copies each account field into its text view, and swaps three icons by exact string match on
	 * gender, status and type. It needs a non-null account.
	 */
	private void bindProfile(View view) {
		((TextView) view.findViewById(R.id.namaLengkap))		.setText(account.getFullName());
		((TextView) view.findViewById(R.id.username))			.setText(account.getUsername());
		((TextView) view.findViewById(R.id.email))				.setText(account.getEmail());
		// Icons change only when a context is available, or the layout defaults stay. The text is
		// always set. getGender, getStatus and getType must not return null.
		if (account.getGender().equals("Perempuan") && getContext() != null)
			((ImageView) view.findViewById(R.id.jenisKelaminIkon))	.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_female));
		((TextView) view.findViewById(R.id.jenisKelamin))		.setText(account.getGender());
		((TextView) view.findViewById(R.id.alamat))				.setText(account.getAddress());
		((TextView) view.findViewById(R.id.nomorHP))			.setText(account.getPhone());

		// akun terverifikasi
		if (!account.getStatus().equals("Terverifikasi") && getContext() != null)
			((ImageView) view.findViewById(R.id.statusAkunIkon))			.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_close_black_24dp));
		((TextView) view.findViewById(R.id.statusAkun))							.setText(account.getStatus());
		// The status row opens the verification screen only after a profile has been bound,
		// because the listener is set here.
		view.findViewById(R.id.statusAkunLayout).setOnClickListener(		view2 -> openVerifications(view2));
		// reseller
		if (account.getType().equals("Reseller") && getContext() != null)
			((ImageView) view.findViewById(R.id.icon6))							.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_reseller));
		((TextView) view.findViewById(R.id.jenisAkun))							.setText(account.getType());

		((TextView) view.findViewById(R.id.tanggalMendaftar))					.setText(account.getRegisteredDate());
	}

	private void openAccountType(View view) {
		// Opens the relative path "akun/reseller" through the session, without resolving it first.
		AppSession.getInstance(getContext()).openUrl("akun/reseller");
	}

	private void openVerifications(View view) {
		startActivity(new Intent(getContext(), VerificationsActivity.class));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Without a view there is nothing to bind to, so the account stays pending until
		// onCreateView takes it.
		if (getView() != null) {
			if (account != null) {
				bindProfile(getView());
				account = null;
			}
		}
	}

	public void setAccount(Account param) {
		account = param;
	}

}
