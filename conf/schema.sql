create table if not exists contacts (
  id serial primary key,
  name text not null,
  email text
);

create table if not exists users (
  login text primary key,
  password text,
  is_admin text,
  metadata text,
  labo text,
  consultant text,
  is_applicative boolean not null default false,
  connexion_attempts int not null default 0,
  end_date timestamp,
  reset_password text,
  contact_code int references contacts (id),
  token text
);

create table if not exists user_habilitations (
  login text references users (login) on delete cascade,
  habilitation text not null
);

create table if not exists cache_aquaparc (
  cle text primary key,
  valeur text
);

create table if not exists journal (
  id serial primary key,
  date timestamp not null,
  comment text,
  login text,
  function text,
  code text
);

create table if not exists parameters (
  module text,
  parameter text,
  value text,
  update_date timestamp,
  login text,
  primary key (module, parameter)
);
