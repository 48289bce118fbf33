package net.valmetro.otera;

import androidx.fragment.app.Fragment;

/**
 * この版にまだない画面（開くだけ）
 */
public class OneYearRankingFragment extends Fragment {
}
