% The actions of the network node (oopl.OOPLNetworkNode) as predicates.
% tuProlog has no dynamic/1: a predicate that a program leaves out simply fails.
send(To, Message) :- external(send(To, Message)).
entailed(To, Query) :- external(entailed(To, Query)).
substitutions(To, Query) :- external(substitutions(To, Query)).
atomtest(X) :- external(atomtest(X)).
numtest(X) :- external(numtest(X)).
listtest(X) :- external(listtest(X)).
% broadcast(Message): sends Message to every node(Address) of the program.
broadcast(Message) :- findall(Address, node(Address), Nodes), external(broadcast(Nodes, Message)).
