/*
 * Condition for one question that writes an incoming response into the options of that question's
 * participant. As a matcher it accepts and rejects every conversation. isNegated is always false,
 * and getArguments and getEditor return null.
 */
package ji.conversation.validation;

import java.util.Collection;
import java.util.List;

import app.conversation.Condition;
import app.conversation.Conversation;
import app.conversation.Editor;
import app.conversation.Matcher2;
import app.conversation.Profile;
import app.conversation.Report;

public class ResponseValidation implements Condition, Matcher2
  { private String questionId;
    private boolean dynamic;

    public ResponseValidation(String questionId) { this.questionId = questionId; }

    @Override
    public void apply(Conversation conversation, String incomingResponse)
     { // - with several options the selected one takes the escaped response and is locked
       // - otherwise the single (or newly created) option stays editable
       Profile profile = conversation.getParticipant(questionId);
       // A missing participant is an error rather than a no-op.
       if (profile == null)
       { throw new IllegalStateException("No responses in the question response: " + questionId);
       }
       Report report = profile.getReport();
       Editor response = null;
       if (profile != null)
        { Collection options = profile.getItemList();
          // selectResponse returns the first option in the collection's iteration order, so which
          // option receives the response depends on the order getItemList gives.
          if (options.size() > 1)
             { response = selectResponse(options, profile);
               response.setSize(1708);
               response.setItems(new String[] { report.escape(incomingResponse) });
               response.setEditable(false);
             } else
             { response = selectResponse(options, profile);
               response.setEditable(true);
             }
        }
     }

    /**
     * Reports the dynamic field, which starts as false.
     */
    @Override
    public boolean isRequired()
     { return dynamic;
     }

    @Override
    public boolean isNegated()
     { return false;
     }

    @Override
    public List getArguments()
     { return null;
     }

    @Override
    public Editor getEditor() { return null; }

    // first existing option, or a new one from the profile when there is none
    private Editor selectResponse(Collection options, Profile profile)
      { Editor r = null;
        if (options.isEmpty())
         { r = profile.getOption(null);
         } else
         {
          r = (Editor)options.iterator().next();
         }
        return r;
      }

    @Override
    public boolean accepts(Conversation conversation) { return true; }
    @Override
    public boolean rejects(Conversation conversation) { return true; }
    @Override
    public String getName() { return questionId; }
  }
