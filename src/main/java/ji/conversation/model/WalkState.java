package ji.conversation.model;

/**
 * The state of one walk over a page layout in ConversationPageBuilder: whether an input was found
 * for the question (or summary) being walked.
 */
class WalkState {
   private boolean inputFound;

   /**
    * Starts a new question.
    */
   void reset() {
      inputFound = false;
   }

   /**
    * Ends the walk of one question or summary.
    */
   void complete() {
      inputFound = false;
   }

   void setInputFound(boolean found) {
      inputFound = found;
   }

   boolean isInputFound() {
      return inputFound;
   }
}
