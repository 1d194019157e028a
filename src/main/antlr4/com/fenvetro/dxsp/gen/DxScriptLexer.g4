lexer grammar DxScriptLexer;

// The builders in dxscript/parser hard-code token types (IN..SET 21-24, PURE..TICKER 18-20, RC 42,
// SEMI 46, comment tokens 50-55) and channels (2 and 3): keep the order of the rules below.
// The reserved tokens are never emitted; they only keep the numbering.
tokens { RESERVED_1, RESERVED_2, RESERVED_3 }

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
