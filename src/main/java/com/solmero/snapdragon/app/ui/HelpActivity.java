/*
 * Shows the FAQ as a list. onCreate splits the faq string array into question/answer pairs held in
 * faqList, and FAQAdapter binds them to rows whose answers are parsed as HTML. Answers go through
 * ExtraHtmlTagHandler, which adds bullets for li tags on top of SBGHtmlTagHandler. Tag clicks from
 * that handler arrive in htmlTagClicked, which hands the tag value to Util.sendEmail. Rows are
 * display-only, because every position reports itself disabled.
 */
package com.solmero.snapdragon.app.ui;

import com.solmero.snapdragon.app.activities.BaseActivity;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.utils.SBGHtmlTagHandler;
import com.solmero.snapdragon.app.utils.Util;

import java.util.List;

import org.xml.sax.XMLReader;

/**
 * Activity to display the "Frequently asked question" help information
 */
public class HelpActivity extends BaseActivity implements SBGHtmlTagHandler.SBGHtmlTagClickedListener {
  private LayoutInflater layoutInflater;
  private ExtraHtmlTagHandler tagHandler;
  private final class FAQ {
    String question;
    String answer;
  }
  /**
   * Filled once in onCreate, before the adapter is built; the adapter reads this same list.
   */
  private final List<FAQ> faqList = Lists.newArrayList();
  private final class FAQAdapter extends ArrayAdapter<FAQ> {
    FAQAdapter() {
      super(HelpActivity.this, R.layout.list_item_faq, faqList);
    }
    @Override
    public long getItemId(int position) {
      return position;
    }
    @Override
    public boolean isEnabled(int position) {
      // Disabling every position makes the rows non-selectable.
      return false;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      Holder holder;
      // A new row is inflated only when no recycled view is given. Its two TextViews are cached in
      // a Holder tag, so later binds skip findViewById.
      if (convertView == null) {
        convertView = layoutInflater.inflate(R.layout.list_item_faq, parent, false);
        holder = new Holder();
        holder.question = (TextView)convertView.findViewById(R.id.faq_question);
        holder.answer = (TextView)convertView.findViewById(R.id.faq_answer);
        convertView.setTag(holder);
      } else {
        holder = (Holder)convertView.getTag();
      }
      final FAQ faq = getItem(position);
      holder.question.setText(faq.question);
      holder.answer.setMovementMethod(LinkMovementMethod.getInstance());
      // Parsed on every bind with the shared tagHandler, which is assigned at the end of onCreate,
      // before any row is bound.
      holder.answer.setText(Html.fromHtml(faq.answer, null, tagHandler));
      return convertView;
    }
    private final class Holder {
      TextView question;
      TextView answer;
    }
  } // class FAQAdapter
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.act_help);
    layoutInflater = LayoutInflater.from(this);

    final String[] faqArray = getResources().getStringArray(R.array.faq);
    try {
      FAQ faq = new FAQ();
      for (int i = 0; i < faqArray.length; ++i) {
        // An even index starts a pair from items i and i+1, and the following odd index adds that
        // pair; four strings give two FAQs. With an odd count, the last question reads past the
        // end, and the resulting exception becomes the RuntimeException below.
        if ((i & 0x0001) == 0) {
          faq = new FAQ();
          faq.question = faqArray[i];
          // alternate items in faqArray are question, answer, question, answer
          faq.answer = faqArray[i + 1];
        } else {
          faqList.add(faq);
        }
      }
    } catch (Exception exp) {
      // check the faq string array resource for issues
      throw new RuntimeException("Problem with FAQ please check resources");
    }
    final ListView listView = (ListView)findViewById(R.id.faq_list);
    final View header = layoutInflater.inflate(R.layout.faq_list_header, null);
    // The header occupies list position 0, so ListView positions are one ahead of adapter
    // positions.
    listView.addHeaderView(header);
    listView.setAdapter(new FAQAdapter());
    tagHandler = new ExtraHtmlTagHandler(this);
  }

  /**
   * implements the @see SBGHtmlTagClickedListener
   */
  @Override
  public void htmlTagClicked(View widget, String tagValue) {
    // Passes the clicked tag value to Util.sendEmail with the FAQ email subject and an empty final
    // argument.
    Util.sendEmail(this, tagValue, this.getString(R.string.faq_email_subject), "");
  }

  /** Class that does special handling of html tag li in order to add bullets */
  private final class ExtraHtmlTagHandler extends SBGHtmlTagHandler {
    /**
     * Flips on every li event, on the assumption that events arrive as open/close pairs: true
     * means the next li event is an opening tag.
     */
    private boolean first = true;

    ExtraHtmlTagHandler(final SBGHtmlTagHandler.SBGHtmlTagClickedListener listener) {
      super(listener);
    }

    @Override
    public void handleTag(final boolean opening, final String tag, final Editable output, final XMLReader xmlReader) {
      super.handleTag(opening, tag, output, xmlReader);
      // The opening parameter is not consulted; the first flag alone decides between adding a
      // bullet and resetting.
      if (tag.equalsIgnoreCase("li")) {
        if (first) {
          // get the last character, if it is a newline then we don't add a newline character before
          // the bullet
          char lastCharacter = 0;
          // Adds a tab, a bullet and two spaces, with a newline before them unless the text
          // already ends in one. Empty output counts as not ending in one, so a list at the very
          // start still gets a leading newline.
          if (output.length() > 0)
            lastCharacter = output.charAt(output.length() - 1);
          if (lastCharacter == '\n')
            output.append("\t\u2022  ");
          else
            output.append("\n\t\u2022  ");

          first = false;
        } else {
          first = true;
        }
      }
    }
  }
}
