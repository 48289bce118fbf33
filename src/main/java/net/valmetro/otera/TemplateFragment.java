package net.valmetro.otera;

import androidx.fragment.app.Fragment;

/**
 * 画面の共通の親
 */
public class TemplateFragment extends Fragment {
}
