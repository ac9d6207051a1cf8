% The semantics of organisation programs: effects, counts-as rules, sanctions and norms.

% The calls in a Post; they are queued and run when the event is kept.
action(send(_, _)).
action(broadcast(_)).

% apply(Post): adds its facts, removes its "not" facts and queues its calls.
apply((A, B)) :- !, apply(A), apply(B).
apply(not F) :- !, (retract(F) -> true ; true).
apply(A) :- action(A), !, queue(A).
apply(F) :- call(F) -> true ; assert(F).

% holds(Post): its facts are there and its "not" facts are not; calls do not count.
holds((A, B)) :- !, holds(A), holds(B).
holds(not F) :- !, \+ F.
holds(A) :- action(A), !.
holds(F) :- call(F).

% norm_effect_rule(E): applies the Post of the first effect of E whose Pre holds.
norm_effect_rule(E) :- effect(E, Pre, Post), call(Pre), !, apply(Post).

% counts_as_rule, sanction_rule: apply a rule whose Pre holds and whose Post does not, until none is left.
counts_as_rule :- counts_as(Pre, Post), call(Pre), \+ holds(Post), !, apply(Post), counts_as_rule.
counts_as_rule.
sanction_rule :- sanction(Pre, Post), call(Pre), \+ holds(Post), !, apply(Post), sanction_rule.
sanction_rule.

% instantiate_norms: an obligation for each norm whose Condition holds and that has none yet.
instantiate_norms :- norm(C, G, D, V), call(C), \+ obligation(G, D, V), assert(obligation(G, D, V)), fail.
instantiate_norms.

% check_norms: a fulfilled obligation is removed; one whose Deadline holds is removed and its Violation asserted.
check_norms :- obligation(G, D, V), check_norm(G, D, V), fail.
check_norms.
check_norm(G, D, V) :- call(G), !, retract(obligation(G, D, V)).
check_norm(G, D, V) :- call(D), retract(obligation(G, D, V)), apply(V).

% The cycle of an event; a regimented violation (viol_bot) undoes it and fails, else sanctions and the queued calls follow.
'@execution_cycle_oopl'(E) :-
	(norm_effect_rule(E) -> instantiate_norms ; true),
	check_norms,
	counts_as_rule,
	(viol_bot -> undo, fail ; sanction_rule, commit).
'@execution_cycle'(E) :- '@execution_cycle_oopl'(E).
