/*
 * Translates annotation identifiers between naming schemes using two static lookup chains that
 * keep no state. toAnnotationType turns a command id such as annarrow into a shape type name. It
 * chooses between a current naming table and an older one with shorter polygon names.
 * toAnnotationCommand turns a parameter such as delete into an ANNOTITEM- command string. On an
 * unknown input, both log a message through jiLogManager.logAnnotText under the caller's logTag
 * and return null.
 */
package app.util;

import valritor.logging.jiLogManager;

/**
 * Defines all the Annotation names for different annotation types.
 */
public 
class AnnotationNameMapper
{
    /**
     * Looks up ncmdid by exact, case-sensitive comparison against a fixed set of ids. Each literal
     * sits on the left of equals, so a null ncmdid matches nothing and reaches the log-and-null
     * tail instead of throwing. Several ids share a result: anntext and anntext2 both give TEXT,
     * and annstamp and annstampmenu both give STAMP.
     */
    public static String toAnnotationType(String ncmdid, String logTag, boolean useOldJip)
    {
        // The two tables list the same ids and differ only for the four polygon shapes. With
        // useOldJip false, annpoly gives POLYGON, annpolyopen gives OPENPOLYGON, annredactpoly
        // gives REDACTPOLYGON and annhighlightpoly gives HIGHLIGHTPOLYGON.
        if(!useOldJip)
        {
        
            if("annarrow".equals(ncmdid)){
                return "ARROW";
            }
            else if("annsquare".equals(ncmdid)){
                return "SQUARE";
            }
            else if("anncircle".equals(ncmdid)){
                return "CIRCLE";
            }
            else if("annoval".equals(ncmdid)){
                return "OVAL";
            }
            else if("annrectangle".equals(ncmdid)){
                return "RECTANGLE";
            }
            else if("annpoly".equals(ncmdid)){
                return "POLYGON";
            }
            else if("annline".equals(ncmdid)){
                return "LINE";
            }
            else if("annpolyopen".equals(ncmdid)){
                return "OPENPOLYGON";
            }
            else if("anntext".equals(ncmdid)){
                return "TEXT";
            }

            else if("anntext2".equals(ncmdid)){
                return "TEXT";
            }
            else if("annnote".equals(ncmdid)){
                return "NOTE";
            }
            else if("annfreehand".equals(ncmdid)){
                return "FREEHAND";
            }
            else if("annredact".equals(ncmdid)){
                return "REDACT";
            }
            else if("annredactpoly".equals(ncmdid)){
                return "REDACTPOLYGON";
            }
            else if("annhighlight".equals(ncmdid)){
                return "HIGHLIGHT";
            }
            else if("annhighlightpoly".equals(ncmdid)){
                return "HIGHLIGHTPOLYGON";
            }

            else if("annstamp".equals(ncmdid)){
                return "STAMP";
            }
            else if("annstampmenu".equals(ncmdid)){
                return "STAMP";
            }
            else if("annhyperlink".equals(ncmdid)){
                return "HYPERLINK";
            }
            else if("annruler".equals(ncmdid)){
                return "RULER";
            }
            else if("annangle".equals(ncmdid)){
                return "ANGLE";
            }
        }
        else
        {
            // Use old shorter names
            if("annarrow".equals(ncmdid)){
                return "ARROW";
            }
            else if("annsquare".equals(ncmdid)){
                return "SQUARE";
            }
            else if("anncircle".equals(ncmdid)){
                return "CIRCLE";
            }
            else if("annoval".equals(ncmdid)){
                return "OVAL";
            }
            else if("annrectangle".equals(ncmdid)){
                return "RECTANGLE";
            }
            else if("annpoly".equals(ncmdid)){
                // Short form of POLYGON; the other three polygon ids below are shortened the same
                // way, and every other id returns the same name as in the branch above.
                return "POLY";
            }
            else if("annline".equals(ncmdid)){
                return "LINE";
            }
            else if("annpolyopen".equals(ncmdid)){
                return "OPENPOLY";
            }
            else if("anntext".equals(ncmdid)){
                return "TEXT";
            }

            else if("anntext2".equals(ncmdid)){
                return "TEXT";
            }
            else if("annnote".equals(ncmdid)){
                return "NOTE";
            }
            else if("annfreehand".equals(ncmdid)){
                return "FREEHAND";
            }
            else if("annredact".equals(ncmdid)){
                return "REDACT";
            }
            else if("annredactpoly".equals(ncmdid)){
                return "REDACTPOLY";
            }
            else if("annhighlight".equals(ncmdid)){
                return "HIGHLIGHT";
            }
            else if("annhighlightpoly".equals(ncmdid)){
                return "HIGHLIGHTPOLY";
            }

            else if("annstamp".equals(ncmdid)){
                return "STAMP";
            }
            else if("annstampmenu".equals(ncmdid)){
                return "STAMP";
            }
            else if("annhyperlink".equals(ncmdid)){
                return "HYPERLINK";
            }
            else if("annruler".equals(ncmdid)){
                return "RULER";
            }
            else if("annangle".equals(ncmdid)){
                return "ANGLE";
            }
            
        }

        // Reached only when no id matched in the chosen table; callers get null and must handle
        // it, and the raw ncmdid is recorded under logTag.
        jiLogManager.logAnnotText(logTag, "Unable to find annotation name for command name "+ncmdid);
        return null;
    }


    //---------------------------------------------------------------------------------
    
    // Used for mapping annotation param names to annotation commands.
    


    /**
     * Converts a given annotation parameter to an annotation
     * command.
     */
    public static String toAnnotationCommand(String inputParam, String logTag)
    {
        // Every literal below is compared against what normalizeParam returns, not against the
        // caller's raw string.
        String param = ViewerUtil.normalizeParam(inputParam);
        
        // Each recognised param maps to one ANNOTITEM- command through independent ifs; for
        // example, increasearrowhead yields ANNOTITEM-INCREASEARROWSIZE.
        if("save".equals(param)){
            return "ANNOTITEM-SAVE";
        }
        if("transparent".equals(param)){
            return "ANNOTITEM-TRANSPARENT";
        }
        if("increaseline".equals(param)){
            return "ANNOTITEM-INCREASELINEWIDTH";
        }
        if("decreaseline".equals(param)){
            return "ANNOTITEM-DECREASELINEWIDTH";
        }
        if("increasearrowhead".equals(param)){
            return "ANNOTITEM-INCREASEARROWSIZE";
        }
        if("decreasearrowhead".equals(param)){
            return "ANNOTITEM-DECREASEARROWSIZE";
        }
        if("linecolor".equals(param)){
            return "ANNOTITEM-LINECOLOR";
        }
        if("fillcolor".equals(param)){
            return "ANNOTITEM-FILLCOLOR";
        }
        if("hyperlink".equals(param)){
            // The param and command names differ here: hyperlink yields ANNOTITEM-HYPERHELP.
            return "ANNOTITEM-HYPERHELP";
        }
        if("behind".equals(param)){
            return "ANNOTITEM-MOVEBEHIND";
        }
        if("text".equals(param)){
            return "ANNOTITEM-EDITTEXT";
        }
        if("delete".equals(param)){
            return "ANNOTITEM-DELETE";
        }
        if("angleflip".equals(param)){
            return "ANNOTITEM-FLIPANGLE";
        }
        if("rotatel".equals(param)){
            return "ANNOTITEM-ROTATELEFT";
        }
        if("rotater".equals(param)){
            return "ANNOTITEM-ROTATERIGHT";
        }


        // The log shows inputParam as given rather than its normalized form, so the message
        // matches what the caller passed; null follows.
        jiLogManager.logAnnotText(logTag, "Unable to find command for annotation param "+inputParam);
        return null;
    }

    
}
