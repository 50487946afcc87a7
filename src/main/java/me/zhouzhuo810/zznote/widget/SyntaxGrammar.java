/*
 * Provides Prism4j with grammars for the names in LANGUAGES and returns null for any other name.
 * Tokens in a grammar are tried in the order given, so comments and strings come before keywords,
 * and text already claimed by an earlier token is not matched again. In pattern(regex, lookbehind,
 * greedy, alias, inside), lookbehind leaves the first group out of the token. C, Java and
 * JavaScript get the C-like grammar through GrammarUtils.require, which comes back to this
 * locator, and then extend it.
 */
package me.zhouzhuo810.zznote.widget;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import io.noties.prism4j.GrammarLocator;
import io.noties.prism4j.GrammarUtils;
import io.noties.prism4j.Prism4j;

import static io.noties.prism4j.Prism4j.pattern;
import static io.noties.prism4j.Prism4j.token;
import static java.util.regex.Pattern.MULTILINE;
import static java.util.regex.Pattern.compile;

/**
 * The code languages highlighted in Markdown code blocks, after Prism's grammars: C-like, C, Java,
 * JavaScript (js), JSON and Python. Other languages are shown plain.
 */
public class SyntaxGrammar implements GrammarLocator {

    /**
     * js and py are aliases that grammar maps to the same builders as javascript and python.
     */
    private static final Set<String> LANGUAGES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "clike", "c", "java", "javascript", "js", "json", "python", "py")));

    @Override
    public Prism4j.Grammar grammar(Prism4j prism4j, String language) {
        // Switching on a null String throws NullPointerException.
        switch (language) {
            case "clike":
                return clike();
            case "c":
                return c(prism4j);
            case "java":
                return java(prism4j);
            case "javascript":
            case "js":
                return javascript(prism4j);
            case "json":
                return json();
            case "python":
            case "py":
                return python();
            default:
                // A null grammar leaves the code block unhighlighted.
                return null;
        }
    }

    @Override
    public Set<String> languages() {
        return LANGUAGES;
    }

    private static Prism4j.Grammar clike() {
        return Prism4j.grammar("clike",
                token("comment",
                        pattern(compile("(^|[^\\\\])\\/\\*[\\s\\S]*?(?:\\*\\/|$)"), true),
                        pattern(compile("(^|[^\\\\:])\\/\\/.*"), true, true)),
                token("string", pattern(compile("([\"'])(?:\\\\(?:\\r\\n|[\\s\\S])|(?!\\1)[^\\\\\\r\\n])*\\1"), false, true)),
                token("class-name", pattern(
                        compile("((?:\\b(?:class|interface|extends|implements|trait|instanceof|new)\\s+)|(?:catch\\s+\\())[\\w.\\\\]+", Pattern.CASE_INSENSITIVE),
                        true, false, null, Prism4j.grammar("inside", token("punctuation", pattern(compile("[.\\\\]")))))),
                token("keyword", pattern(compile("\\b(?:if|else|while|do|for|return|in|instanceof|function|new|try|throw|catch|finally|null|break|continue)\\b"))),
                token("boolean", pattern(compile("\\b(?:true|false)\\b"))),
                token("function", pattern(compile("[a-z0-9_]+(?=\\()", Pattern.CASE_INSENSITIVE))),
                token("number", pattern(compile("\\b0x[\\da-f]+\\b|(?:\\b\\d+\\.?\\d*|\\B\\.\\d+)(?:e[+-]?\\d+)?", Pattern.CASE_INSENSITIVE))),
                token("operator", pattern(compile("--?|\\+\\+?|!=?=?|<=?|>=?|==?=?|&&?|\\|\\|?|\\?|\\*|\\/|~|\\^|%"))),
                token("punctuation", pattern(compile("[{}\\[\\];(),.:]")))
        );
    }

    private static Prism4j.Grammar c(Prism4j prism4j) {
        // extend copies the C-like grammar and replaces its keyword, operator and number tokens
        // with C's. C numbers also accept f, u and l suffixes.
        Prism4j.Grammar c = GrammarUtils.extend(GrammarUtils.require(prism4j, "clike"), "c",
                token("keyword", pattern(compile("\\b(?:_Alignas|_Alignof|_Atomic|_Bool|_Complex|_Generic|_Imaginary|_Noreturn|_Static_assert|_Thread_local|asm|typeof|inline|auto|break|case|char|const|continue|default|do|double|else|enum|extern|float|for|goto|if|int|long|register|return|short|signed|sizeof|static|struct|switch|typedef|union|unsigned|void|volatile|while)\\b"))),
                token("operator", pattern(compile("-[>-]?|\\+\\+?|!=?|<<?=?|>>?=?|==?|&&?|\\|\\|?|[~^%?*\\/]"))),
                token("number", pattern(compile("(?:\\b0x[\\da-f]+|(?:\\b\\d+\\.?\\d*|\\B\\.\\d+)(?:e[+-]?\\d+)?)[ful]*", Pattern.CASE_INSENSITIVE))));
        // Macros are placed before strings, so a #include line with a quoted file name is one
        // macro. MULTILINE lets ^ match at each line start, and lookbehind leaves the leading
        // spaces out.
        GrammarUtils.insertBeforeToken(c, "string",
                token("macro", pattern(compile("(^\\s*)#\\s*[a-z]+(?:[^\\r\\n\\\\]|\\\\(?:\\r\\n|[\\s\\S]))*", Pattern.CASE_INSENSITIVE | MULTILINE), true)));
        return c;
    }

    private static Prism4j.Grammar java(Prism4j prism4j) {
        // The operator's lookbehind group keeps a character before the operator out of the token,
        // and an operator directly after a dot never matches.
        Prism4j.Grammar java = GrammarUtils.extend(GrammarUtils.require(prism4j, "clike"), "java",
                token("keyword", pattern(compile("\\b(?:abstract|continue|for|new|switch|assert|default|goto|package|synchronized|boolean|do|if|private|this|break|double|implements|protected|throw|byte|else|import|public|throws|case|enum|instanceof|return|transient|catch|extends|int|short|try|char|final|interface|static|void|class|finally|long|strictfp|volatile|const|float|native|super|while|var|null)\\b"))),
                token("number", pattern(compile("\\b0b[01]+\\b|\\b0x[\\da-f]*\\.?[\\da-fp-]+\\b|(?:\\b\\d+\\.?\\d*|\\B\\.\\d+)(?:e[+-]?\\d+)?[df]?", Pattern.CASE_INSENSITIVE))),
                token("operator", pattern(compile("(^|[^.])(?:<<=?|>>>?=?|->|([-+&|])\\2|[?:~]|[-+*\\/%&|^!=<>]=?)", MULTILINE), true)));
        // An annotation such as @Override is placed before functions, so its name is not read as a
        // call, and it is styled as punctuation.
        GrammarUtils.insertBeforeToken(java, "function",
                token("annotation", pattern(compile("(^|[^.])@\\w+"), true, false, "punctuation")));
        return java;
    }

    private static Prism4j.Grammar javascript(Prism4j prism4j) {
        // JavaScript numbers also cover binary, octal, NaN and Infinity, and function names may
        // contain $ and non-ASCII letters.
        Prism4j.Grammar js = GrammarUtils.extend(GrammarUtils.require(prism4j, "clike"), "javascript",
                token("keyword", pattern(compile("\\b(?:as|async|await|break|case|catch|class|const|continue|debugger|default|delete|do|else|enum|export|extends|finally|for|from|function|get|if|implements|import|in|instanceof|interface|let|new|null|of|package|private|protected|public|return|set|static|super|switch|this|throw|try|typeof|undefined|var|void|while|with|yield)\\b"))),
                token("number", pattern(compile("\\b(?:0[xX][\\dA-Fa-f]+|0[bB][01]+|0[oO][0-7]+|NaN|Infinity)\\b|(?:\\b\\d+\\.?\\d*|\\B\\.\\d+)(?:[Ee][+-]?\\d+)?"))),
                token("function", pattern(compile("[_$a-z\\xA0-\\uFFFF][$\\w\\xA0-\\uFFFF]*(?=\\s*\\()", Pattern.CASE_INSENSITIVE))),
                token("operator", pattern(compile("-[-=]?|\\+[+=]?|!=?=?|<<?=?|>>?>?=?|=(?:==?|>)?|&[&=]?|\\|[|=]?|\\*\\*?=?|\\/=?|~|\\^=?|%=?|\\?|\\.{3}"))));
        // A slash starts a regex only after the start of the text or a character that cannot end
        // an expression. It must also be followed by a line end or closing punctuation after its
        // flags, so a / b / c stays division.
        GrammarUtils.insertBeforeToken(js, "keyword",
                token("regex", pattern(compile("((?:^|[^$\\w\\xA0-\\uFFFF.\"'\\])\\s])\\s*)\\/(\\[[^\\]\\r\\n]+]|\\\\.|[^/\\\\\\[\\r\\n])+\\/[gimyu]{0,5}(?=\\s*($|[\\r\\n,.;})\\]]))"), true, true)));
        return js;
    }

    private static Prism4j.Grammar json() {
        // A quoted text followed by a colon is a property, and the string pattern's negative
        // lookahead leaves those to it. true, false and null match in any case.
        return Prism4j.grammar("json",
                token("property", pattern(compile("\"(?:\\\\.|[^\\\\\"\\r\\n])*\"(?=\\s*:)", Pattern.CASE_INSENSITIVE))),
                token("string", pattern(compile("\"(?:\\\\.|[^\\\\\"\\r\\n])*\"(?!\\s*:)"), false, true)),
                token("number", pattern(compile("\\b0x[\\dA-Fa-f]+\\b|(?:\\b\\d+\\.?\\d*|\\B\\.\\d+)(?:[Ee][+-]?\\d+)?"))),
                token("punctuation", pattern(compile("[{}\\[\\]);,]"))),
                token("operator", pattern(compile(":"))),
                token("boolean", pattern(compile("\\b(?:true|false)\\b", Pattern.CASE_INSENSITIVE))),
                token("null", pattern(compile("\\bnull\\b", Pattern.CASE_INSENSITIVE)))
        );
    }

    private static Prism4j.Grammar python() {
        // Triple-quoted strings come before plain strings, so """ is not split into an empty
        // string and a stray quote; they are styled as strings. Function and class names use
        // lookbehind to leave out def and class.
        return Prism4j.grammar("python",
                token("comment", pattern(compile("(^|[^\\\\])#.*"), true)),
                token("triple-quoted-string", pattern(compile("(\"\"\"|''')[\\s\\S]+?\\1"), false, true, "string")),
                token("string", pattern(compile("(\"|')(?:\\\\.|(?!\\1)[^\\\\\\r\\n])*\\1"), false, true)),
                token("function", pattern(compile("((?:^|\\s)def[ \\t]+)[a-zA-Z_]\\w*(?=\\s*\\()"), true)),
                token("class-name", pattern(compile("(\\bclass\\s+)\\w+", Pattern.CASE_INSENSITIVE), true)),
                token("keyword", pattern(compile("\\b(?:as|assert|async|await|break|class|continue|def|del|elif|else|except|exec|finally|for|from|global|if|import|in|is|lambda|nonlocal|pass|print|raise|return|try|while|with|yield)\\b"))),
                token("builtin", pattern(compile("\\b(?:__import__|abs|all|any|bin|bool|bytearray|bytes|callable|chr|classmethod|compile|dict|dir|divmod|enumerate|eval|filter|float|format|getattr|globals|hasattr|hash|help|hex|id|input|int|isinstance|iter|len|list|map|max|min|next|object|open|ord|pow|property|range|repr|reversed|round|set|setattr|slice|sorted|str|sum|super|tuple|type|vars|zip)\\b"))),
                token("boolean", pattern(compile("\\b(?:True|False|None)\\b"))),
                token("number", pattern(compile("(?:\\b(?=\\d)|\\B(?=\\.))(?:0[bo])?(?:(?:\\d|0x[\\da-f])[\\da-f]*\\.?\\d*|\\.\\d+)(?:e[+-]?\\d+)?j?\\b", Pattern.CASE_INSENSITIVE))),
                token("operator", pattern(compile("[-+%=]=?|!=|\\*\\*?=?|\\/\\/?=?|<[<=>]?|>[=>]?|[&|^~]|\\b(?:or|and|not)\\b"))),
                token("punctuation", pattern(compile("[{}\\[\\];(),.:]")))
        );
    }
}
