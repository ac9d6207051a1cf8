% The libraries of an organisation program.
:- consult('lib/StdLibrary.pl').
:- consult('lib/DistributedNormLibrary.pl').
