lexer grammar DxScriptLexer;

channels { DOC_COMMENTS, NEWLINES }

MODULE  : 'module';
IMPORT  : 'import';
FUN     : 'fun';
IF      : 'if';
ELSE    : 'else';
TRUE    : 'true';
FALSE   : 'false';
CONST   : 'const';
DEFAULT : 'default';

LP      : '(';
RP      : ')';
LS      : '[';
RS      : ']';
COLON   : ':';

// function kinds of a function type, the same strings as FunKind.arrow
PURE    : '->';
LIGHT   : '=>';
TICKER  : '~>';

IN      : 'in';
DEF     : 'def';
OUT     : 'out';
SET     : 'set';

ADD     : '+';
SUB     : '-';
MUL     : '*';
DIV     : '/';
MOD     : '%';
EQ      : '==';
NQ      : '!=';
LE      : '<=';
GE      : '>=';
LT      : '<';
GT      : '>';
AND     : '&&';
OR      : '||';
NOT     : '!';
ASSIGN  : '=';
AMP     : '&';
LC      : '{';
RC      : '}';
DOT     : '.';
COMMA   : ',';
NUM     : DIGITS ('.' DIGITS)? ([eE] [+-]? [0-9]+)?;
SEMI    : ';';
STR     : '"' ('\\' ~[\r\n] | ~["\\\r\n])* '"';
ID      : [_\p{L}] [_0-9\p{L}]*;
WS      : [ \t\r\f]+ -> channel(HIDDEN);

// A bare "//" is an empty comment; an unterminated "/*" and a stray "*/" reach the parser and fail there.
SL_COMMENT_START : '//' -> channel(HIDDEN);
ML_COMMENT_START : '/*';
ML_COMMENT_END   : '*/';

NL         : '\r'? '\n' -> channel(NEWLINES);
SL_COMMENT : '//' ~[\r\n]* -> channel(DOC_COMMENTS);
ML_COMMENT : '/*' .*? '*/' -> channel(DOC_COMMENTS);

fragment DIGITS : [0-9] [0-9_]*;
